/*
 * Holds the name, label and value of one library dependency parameter as a mutable Jackson bean
 * whose three properties are optional strings. Each property is set either by a fluent method that
 * returns this or by a void setter. equals, hashCode and toString read the same three fields, so
 * equal instances also hash alike.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Dependency parameter of a library
 */
@Schema(name = "LibrarySimpleParameter", description = "Dependency parameter of a library")
public class LibrarySimpleParameter {

  private String name;

  private String label;

  private String value;

  /**
   * This returns this so calls can chain. It writes the same field as setName, so whichever of the
   * two runs last wins.
   */
  public LibrarySimpleParameter name(String name) {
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

  public LibrarySimpleParameter label(String label) {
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

  public LibrarySimpleParameter value(String value) {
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
    // Because of the getClass comparison, a subclass instance never equals a
    // LibrarySimpleParameter, even when all three fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LibrarySimpleParameter librarySimpleParameter = (LibrarySimpleParameter) o;
    // Two instances whose three fields are all null compare equal, because Objects.equals treats
    // null against null as a match.
    return Objects.equals(this.name, librarySimpleParameter.name) &&
        Objects.equals(this.label, librarySimpleParameter.label) &&
        Objects.equals(this.value, librarySimpleParameter.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, label, value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LibrarySimpleParameter {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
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
    // Example: a value "x\ny" prints as "x\n    y", so its second line is indented four spaces to
    // stay nested in this object's output.
    return o.toString().replace("\n", "\n    ");
  }
}
