/*
 * Describes one list as three optional strings, sent as "@self", "@type" and "name" in JSON and
 * used by ListCollection as its members. Each property has a chaining method that returns this
 * alongside the bean setter, and all three strings decide equality, hashing and the toString text.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * List of values
 */
@Schema(name = "ModelList", description = "List of values")
public class ModelList {

  private String atSelf;

  private String atType;

  private String name;

  public ModelList atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public ModelList atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  public ModelList name(String name) {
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
    // Using getClass() rather than instanceof means an instance of a subclass never equals a
    // ModelList, even when the three strings match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ModelList modelList = (ModelList) o;
    // Objects.equals treats two nulls as equal, so two fresh instances with no values set compare
    // equal.
    return Objects.equals(this.atSelf, modelList.atSelf) &&
        Objects.equals(this.atType, modelList.atType) &&
        Objects.equals(this.name, modelList.name);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal objects always get the same hash when
    // used as set members or map keys.
    return Objects.hash(atSelf, atType, name);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ModelList {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // A multi-line value such as "a\nb" prints as "a\n    b", which keeps continuation lines under
    // the field label.
    return o.toString().replace("\n", "\n    ");
  }
}
