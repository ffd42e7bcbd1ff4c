/*
 * Describes one property of an outline element as four strings: a name, a display name, a current
 * value and a default value. Each has a fluent setter returning this, a plain setter and a getter,
 * and equals, hashCode and toString use all four.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Property of an outline element
 */
@Schema(name = "OutlineProperty", description = "Property of an outline element")
public class OutlineProperty {

  /**
   * All four fields start null and are stored unchecked, so empty strings are kept as given.
   */
  private String name;

  private String displayName;

  /**
   * value and defaultValue are separate strings; nothing here fills value from defaultValue when
   * value is null.
   */
  private String value;

  private String defaultValue;

  public OutlineProperty name(String name) {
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

  public OutlineProperty displayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  /**
   * Get displayName
   * @return displayName
  */
  @Schema(name = "displayName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("displayName")
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public OutlineProperty value(String value) {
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

  public OutlineProperty defaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
    return this;
  }

  /**
   * Get defaultValue
   * @return defaultValue
  */
  @Schema(name = "defaultValue", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("defaultValue")
  public String getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OutlineProperty outlineProperty = (OutlineProperty) o;
    // All four strings are compared, so two properties with the same name but different display
    // names are unequal.
    return Objects.equals(this.name, outlineProperty.name) &&
        Objects.equals(this.displayName, outlineProperty.displayName) &&
        Objects.equals(this.value, outlineProperty.value) &&
        Objects.equals(this.defaultValue, outlineProperty.defaultValue);
  }

  @Override
  public int hashCode() {
    // Same four fields as equals, so equal properties hash alike.
    return Objects.hash(name, displayName, value, defaultValue);
  }

  @Override
  public String toString() {
    // Lists each field on its own indented line; a null field shows as null.
    StringBuilder sb = new StringBuilder();
    sb.append("class OutlineProperty {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    displayName: ").append(toIndentedString(displayName)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    defaultValue: ").append(toIndentedString(defaultValue)).append("\n");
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
    // Adds four spaces after each newline of the value's text; a string without newlines is
    // returned as is.
    return o.toString().replace("\n", "\n    ");
  }
}
