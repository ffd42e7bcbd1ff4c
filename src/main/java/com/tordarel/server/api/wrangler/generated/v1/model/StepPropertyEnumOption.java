/*
 * Pairs a display label with the value string for one allowed choice of a step property, mapped to
 * the JSON keys "label" and "value". Both fields are optional and are not validated. Fluent
 * methods return the same instance for chaining, and equality, hashing and the text form use both
 * fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Allowed value of a step property
 */
@Schema(name = "StepPropertyEnumOption", description = "Allowed value of a step property")
public class StepPropertyEnumOption {

  /**
   * The text shown for the option. It takes part in equality along with the value.
   */
  private String label;

  /**
   * The stored form of the choice, kept as a plain string.
   */
  private String value;

  public StepPropertyEnumOption label(String label) {
    this.label = label;
    return this;
  }

  /**
   * Get label
   * @return label
  */
  @Schema(name = "label", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public StepPropertyEnumOption value(String value) {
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
    // getClass() equality, so subclasses never compare equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StepPropertyEnumOption stepPropertyEnumOption = (StepPropertyEnumOption) o;
    // Two options with the same value but different labels are not equal, because both fields are
    // compared.
    return Objects.equals(this.label, stepPropertyEnumOption.label) &&
        Objects.equals(this.value, stepPropertyEnumOption.value);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping the two consistent.
    return Objects.hash(label, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class StepPropertyEnumOption {\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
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
