/*
 * Holds one value mapped to a target column as a pair: a kind and a string. Both are read from and
 * written to JSON under the names "type" and "value". The chaining methods set a field and return
 * the same instance, while the plain setters serve bean-style binding. equals and hashCode both
 * use the two fields, so two instances with the same kind and null text are equal.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Value mapped to a target column
 */
@Schema(name = "TargetColumnMappedValue", description = "Value mapped to a target column")
public class TargetColumnMappedValue {

  private TargetColumnMappedValueType type;

  private String value;

  /**
   * Sets the kind and returns this instance, so a mapping can be built in one expression, such as
   * new TargetColumnMappedValue().type(kind).value("x").
   */
  public TargetColumnMappedValue type(TargetColumnMappedValueType type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Valid 
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public TargetColumnMappedValueType getType() {
    return type;
  }

  public void setType(TargetColumnMappedValueType type) {
    this.type = type;
  }

  public TargetColumnMappedValue value(String value) {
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
    // Comparing getClass instead of using instanceof means an instance of any subclass never
    // equals an instance of this class, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TargetColumnMappedValue targetColumnMappedValue = (TargetColumnMappedValue) o;
    return Objects.equals(this.type, targetColumnMappedValue.type) &&
        Objects.equals(this.value, targetColumnMappedValue.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TargetColumnMappedValue {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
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
    // Indents each line after the first by four spaces, so a nested object's multi-line text lines
    // up under its field label; a null field prints as the text "null".
    return o.toString().replace("\n", "\n    ");
  }
}
