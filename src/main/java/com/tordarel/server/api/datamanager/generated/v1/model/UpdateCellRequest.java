/*
 * Carries the new value for one cell as the JSON body {"value": ...}. The value is kept as a plain
 * string, and it alone drives equals, hashCode and toString.
 */
package com.tordarel.server.api.datamanager.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * New value of a cell
 */
@Schema(name = "UpdateCellRequest", description = "New value of a cell")
public class UpdateCellRequest {

  /**
   * Not required by the schema, so a request without "value" leaves this field null, which equals
   * treats as different from an empty string.
   */
  private String value;

  public UpdateCellRequest value(String value) {
    this.value = value;
    return this;
  }

  /**
   * Get value
   * @return value
  */
  @Schema(name = "value", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdateCellRequest updateCellRequest = (UpdateCellRequest) o;
    return Objects.equals(this.value, updateCellRequest.value);
  }

  @Override
  public int hashCode() {
    // A null value hashes to 31; otherwise the result is 31 plus the string's own hash.
    return Objects.hash(value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UpdateCellRequest {\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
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
    return o.toString().replace("\n", "\n    ");
  }
}
