/*
 * Describes one parameter of a connector: its name, current value, required and secure flags,
 * default hint, description, label and a ConnectorParameterType. The five String properties and
 * the two Boolean flags are plain values, while type is a nested object with its own name and
 * additional properties. Each property has a fluent setter returning this for chained building,
 * plus a plain setter that Jackson uses with the getter; every property starts as null. equals and
 * hashCode compare all eight properties, including the nested type, and toString prints them one
 * per line.
 */
package com.tordarel.server.api.datacatalog.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Parameter of a connector
 */
@Schema(name = "ConnectorParameter", description = "Parameter of a connector")
public class ConnectorParameter {

  private String name;

  /**
   * Held as a String whatever kind the type names, so a number or date is stored here as text.
   */
  private String value;

  /**
   * Both flags are boxed Booleans, so an absent flag stays null instead of becoming false;
   * unboxing one without a null check throws NullPointerException.
   */
  private Boolean required;

  private Boolean secure;

  private String defaultHint;

  private String description;

  private String label;

  private ConnectorParameterType type;

  public ConnectorParameter name(String name) {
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

  public ConnectorParameter value(String value) {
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

  public ConnectorParameter required(Boolean required) {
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

  public ConnectorParameter secure(Boolean secure) {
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

  public ConnectorParameter defaultHint(String defaultHint) {
    this.defaultHint = defaultHint;
    return this;
  }

  /**
   * Get defaultHint
   * @return defaultHint
  */
  @Schema(name = "defaultHint", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("defaultHint")
  public String getDefaultHint() {
    return defaultHint;
  }

  public void setDefaultHint(String defaultHint) {
    this.defaultHint = defaultHint;
  }

  public ConnectorParameter description(String description) {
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

  public ConnectorParameter label(String label) {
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

  /**
   * Stores the given object itself, so changing that object later also changes this parameter.
   */
  public ConnectorParameter type(ConnectorParameterType type) {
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
  public ConnectorParameterType getType() {
    return type;
  }

  public void setType(ConnectorParameterType type) {
    this.type = type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConnectorParameter connectorParameter = (ConnectorParameter) o;
    // Compares type through ConnectorParameterType.equals, which checks both its name and its
    // additional properties. Two parameters that differ only in an extra type property are
    // therefore unequal.
    return Objects.equals(this.name, connectorParameter.name) &&
        Objects.equals(this.value, connectorParameter.value) &&
        Objects.equals(this.required, connectorParameter.required) &&
        Objects.equals(this.secure, connectorParameter.secure) &&
        Objects.equals(this.defaultHint, connectorParameter.defaultHint) &&
        Objects.equals(this.description, connectorParameter.description) &&
        Objects.equals(this.label, connectorParameter.label) &&
        Objects.equals(this.type, connectorParameter.type);
  }

  @Override
  public int hashCode() {
    // Uses the same eight properties as equals, so equal parameters get equal hash codes. A
    // parameter held in a HashSet or used as a map key must not be changed afterwards, or its hash
    // no longer matches where it was stored.
    return Objects.hash(name, value, required, secure, defaultHint, description, label, type);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ConnectorParameter {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    value: ").append(toIndentedString(value)).append("\n");
    sb.append("    required: ").append(toIndentedString(required)).append("\n");
    sb.append("    secure: ").append(toIndentedString(secure)).append("\n");
    sb.append("    defaultHint: ").append(toIndentedString(defaultHint)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    // The nested type prints as its own multi-line block, which toIndentedString shifts by four
    // spaces so it stays under the type label.
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Prints an unset property as the text null instead of calling toString on it.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
