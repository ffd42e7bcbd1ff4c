/*
 * Describes one graph parameter as a name, value, label and description, all strings, plus boxed
 * secure and required flags. Fluent setters return this for chaining, plain setters and getters
 * expose each field, and equals, hashCode and toString use all six fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Graph parameter
 */
@Schema(name = "Parameter", description = "Graph parameter")
public class Parameter {

  /**
   * Every field starts null and is stored without checks, so a parameter may lack a name.
   */
  private String name;

  private String value;

  private String label;

  private String description;

  /**
   * secure and required are boxed Booleans, each null, true or false; code that unboxes them must
   * handle null first or it throws NullPointerException.
   */
  private Boolean secure;

  private Boolean required;

  public Parameter name(String name) {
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

  /**
   * Stores the string as given; nothing here parses it or checks it against required.
   */
  public Parameter value(String value) {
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

  public Parameter label(String label) {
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

  public Parameter description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Get description
   * @return description
  */
  @Schema(name = "description", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Only records the flag; nothing in this class acts on it.
   */
  public Parameter secure(Boolean secure) {
    this.secure = secure;
    return this;
  }

  /**
   * Get secure
   * @return secure
  */
  @Schema(name = "secure", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("secure")
  public Boolean getSecure() {
    return secure;
  }

  public void setSecure(Boolean secure) {
    this.secure = secure;
  }

  public Parameter required(Boolean required) {
    this.required = required;
    return this;
  }

  /**
   * Get required
   * @return required
  */
  @Schema(name = "required", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("required")
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Parameter parameter = (Parameter) o;
    // Compares all six fields null-safely, so two parameters that differ only in required being
    // null in one and false in the other are unequal.
    return Objects.equals(this.name, parameter.name) &&
        Objects.equals(this.value, parameter.value) &&
        Objects.equals(this.label, parameter.label) &&
        Objects.equals(this.description, parameter.description) &&
        Objects.equals(this.secure, parameter.secure) &&
        Objects.equals(this.required, parameter.required);
  }

  @Override
  public int hashCode() {
    // Hash covers the same six fields as equals.
    return Objects.hash(name, value, label, description, secure, required);
  }

  @Override
  public String toString() {
    // Writes every field on its own line, including value, whatever secure holds.
    StringBuilder sb = new StringBuilder();
    sb.append("class Parameter {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    secure: ").append(toIndentedString(secure)).append("\n");
    sb.append("    required: ").append(toIndentedString(required)).append("\n");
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
    // Each newline in the value's text gets four more spaces, so a multi-line description stays
    // under its field.
    return o.toString().replace("\n", "\n    ");
  }
}
