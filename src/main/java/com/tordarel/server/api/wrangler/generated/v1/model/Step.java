/*
 * Describes one transformation step as a StageElement subclass that adds a step type string and a
 * map of string properties. It overrides the inherited fluent setters so that they return Step,
 * which keeps chained calls typed as the subclass. equals, hashCode and toString each combine the
 * two fields of this class with the result of the matching method on the parent.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Transformation step
 */
@Schema(name = "Step", description = "Transformation step")
public class Step extends StageElement {

  /**
   * The step type is a free string with no check here, unlike the enum-typed element kind.
   */
  private String type;

  @Valid
  private Map<String, String> properties;

  public Step type(String type) {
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

  public Step properties(Map<String, String> properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Creates a HashMap on first use. Putting a key that already exists replaces its earlier value,
   * and the map does not keep insertion order.
   */
  public Step putPropertiesItem(String key, String propertiesItem) {
    if (this.properties == null) {
      this.properties = new HashMap<>();
    }
    this.properties.put(key, propertiesItem);
    return this;
  }

  /**
   * Get properties
   * @return properties
  */
  @Valid 
  @Schema(name = "properties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("properties")
  public Map<String, String> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, String> properties) {
    this.properties = properties;
  }

  /**
   * Delegates to the parent setter, then returns this as Step, so new
   * Step().enabled(true).type("x") compiles without a cast.
   */
  @Override
  public Step elementType(StageElementType elementType) {
    super.elementType(elementType);
    return this;
  }

  @Override
  public Step enabled(Boolean enabled) {
    super.enabled(enabled);
    return this;
  }

  @Override
  public Step condition(StageElementCondition condition) {
    super.condition(condition);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a Step never equals a StepGroup or any other StageElement subtype.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Step step = (Step) o;
    // Compares the fields of this class first, then defers to the parent's equals for the
    // inherited state.
    return Objects.equals(this.type, step.type) &&
        Objects.equals(this.properties, step.properties) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Adds the parent's hash as one more input, so the hash stays consistent with the combined
    // equals.
    return Objects.hash(type, properties, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Step {\n");
    // The parent's own toString block is nested first, with its following lines indented four
    // spaces.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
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
