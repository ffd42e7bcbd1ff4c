/*
 * Describes one configurable property of a step kind. It holds the type string, key name, display
 * label and description, whether the property is required, a default value and default hint, a
 * list of allowed options and whether the property can be edited. All nine fields are optional and
 * map to JSON keys with the same names. Each field has a fluent method that returns this and a
 * plain setter, and enumOptions also has an add method that creates the list on first use. equals,
 * hashCode and toString use every field.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Property of a step type
 */
@Schema(name = "StepPropertyDefinition", description = "Property of a step type")
public class StepPropertyDefinition {

  /**
   * The value type is a plain string with no check here.
   */
  private String type;

  private String name;

  private String label;

  private String description;

  /**
   * The Boolean wrapper allows three states: true, false and null for unset. Unboxing it when it
   * is null throws NullPointerException.
   */
  private Boolean required;

  /**
   * The default is kept as text whatever the property's type is, and no conversion or check is
   * done here.
   */
  private String defaultValue;

  private String defaultHint;

  @Valid
  private List<StepPropertyEnumOption> enumOptions;

  /**
   * Also tri-state, so null is distinct from false.
   */
  private Boolean editable;

  public StepPropertyDefinition type(String type) {
    this.type = type;
    return this;
  }

  /**
   * Get type
   * @return type
  */
  @Schema(name = "type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public StepPropertyDefinition name(String name) {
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

  public StepPropertyDefinition label(String label) {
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

  public StepPropertyDefinition description(String description) {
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

  public StepPropertyDefinition required(Boolean required) {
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

  public StepPropertyDefinition defaultValue(String defaultValue) {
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

  public StepPropertyDefinition defaultHint(String defaultHint) {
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

  public StepPropertyDefinition enumOptions(List<StepPropertyEnumOption> enumOptions) {
    this.enumOptions = enumOptions;
    return this;
  }

  /**
   * Creates an ArrayList on first use and appends in call order. Adding the same option twice
   * keeps both copies.
   */
  public StepPropertyDefinition addEnumOptionsItem(StepPropertyEnumOption enumOptionsItem) {
    if (this.enumOptions == null) {
      this.enumOptions = new ArrayList<>();
    }
    this.enumOptions.add(enumOptionsItem);
    return this;
  }

  /**
   * Get enumOptions
   * @return enumOptions
  */
  @Valid 
  @Schema(name = "enumOptions", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enumOptions")
  public List<StepPropertyEnumOption> getEnumOptions() {
    return enumOptions;
  }

  public void setEnumOptions(List<StepPropertyEnumOption> enumOptions) {
    this.enumOptions = enumOptions;
  }

  public StepPropertyDefinition editable(Boolean editable) {
    this.editable = editable;
    return this;
  }

  /**
   * Get editable
   * @return editable
  */
  @Schema(name = "editable", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("editable")
  public Boolean getEditable() {
    return editable;
  }

  public void setEditable(Boolean editable) {
    this.editable = editable;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      // getClass() equality, so subclasses never compare equal.
      return false;
    }
    StepPropertyDefinition stepPropertyDefinition = (StepPropertyDefinition) o;
    // Every field must match. Options are compared in list order, so the same options in another
    // order make the definitions unequal.
    return Objects.equals(this.type, stepPropertyDefinition.type) &&
        Objects.equals(this.name, stepPropertyDefinition.name) &&
        Objects.equals(this.label, stepPropertyDefinition.label) &&
        Objects.equals(this.description, stepPropertyDefinition.description) &&
        Objects.equals(this.required, stepPropertyDefinition.required) &&
        Objects.equals(this.defaultValue, stepPropertyDefinition.defaultValue) &&
        Objects.equals(this.defaultHint, stepPropertyDefinition.defaultHint) &&
        Objects.equals(this.enumOptions, stepPropertyDefinition.enumOptions) &&
        Objects.equals(this.editable, stepPropertyDefinition.editable);
  }

  @Override
  public int hashCode() {
    // Hashes the same nine fields that equals uses.
    return Objects.hash(type, name, label, description, required, defaultValue, defaultHint, enumOptions, editable);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class StepPropertyDefinition {\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    label: ").append(toIndentedString(label)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    required: ").append(toIndentedString(required)).append("\n");
    sb.append("    defaultValue: ").append(toIndentedString(defaultValue)).append("\n");
    sb.append("    defaultHint: ").append(toIndentedString(defaultHint)).append("\n");
    // Each nested option's multi-line text is indented one level under the enumOptions label.
    sb.append("    enumOptions: ").append(toIndentedString(enumOptions)).append("\n");
    sb.append("    editable: ").append(toIndentedString(editable)).append("\n");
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
