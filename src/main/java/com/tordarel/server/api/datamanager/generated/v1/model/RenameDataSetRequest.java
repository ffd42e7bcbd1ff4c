/*
 * Carries the new name of a data set as the JSON body {"name": ...}. The fluent name() and the
 * setter store the same field, and that field alone drives equals, hashCode and toString.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Request to rename a data set
 */
@Schema(name = "RenameDataSetRequest", description = "Request to rename a data set")
public class RenameDataSetRequest {

  /**
   * Not required by the schema, so a body without a name deserializes with this field left null.
   */
  private String name;

  public RenameDataSetRequest name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // Rejects null and any other class, including subclasses, before the cast below could fail.
      return false;
    }
    RenameDataSetRequest renameDataSetRequest = (RenameDataSetRequest) o;
    return Objects.equals(this.name, renameDataSetRequest.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class RenameDataSetRequest {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // null is printed as the text null instead of being dereferenced.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
