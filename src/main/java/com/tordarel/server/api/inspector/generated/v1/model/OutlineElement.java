/*
 * Describes one element of a job outline as a name, an error string and a list of OutlineProperty.
 * Fluent setters return this, addPropertiesItem creates the list on first use, and equals,
 * hashCode and toString use all three fields.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Element of the job outline
 */
@Schema(name = "OutlineElement", description = "Element of the job outline")
public class OutlineElement {

  private String name;

  /**
   * A plain string that nothing here ties to name or properties, so an element may carry both
   * properties and an error.
   */
  private String error;

  @Valid
  private List<OutlineProperty> properties;

  public OutlineElement name(String name) {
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

  public OutlineElement error(String error) {
    this.error = error;
    return this;
  }

  /**
   * Get error
   * @return error
  */
  @Schema(name = "error", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("error")
  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public OutlineElement properties(List<OutlineProperty> properties) {
    this.properties = properties;
    return this;
  }

  /**
   * Creates an ArrayList on first use and appends in call order; duplicates are kept.
   */
  public OutlineElement addPropertiesItem(OutlineProperty propertiesItem) {
    if (this.properties == null) {
      this.properties = new ArrayList<>();
    }
    this.properties.add(propertiesItem);
    return this;
  }

  /**
   * Get properties
   * @return properties
  */
  @Valid 
  @Schema(name = "properties", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("properties")
  public List<OutlineProperty> getProperties() {
    return properties;
  }

  /**
   * Keeps the given list by reference; null drops earlier items and the next add starts a new
   * list.
   */
  public void setProperties(List<OutlineProperty> properties) {
    this.properties = properties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OutlineElement outlineElement = (OutlineElement) o;
    // properties compare in order, so the same properties listed differently make two elements
    // unequal.
    return Objects.equals(this.name, outlineElement.name) &&
        Objects.equals(this.error, outlineElement.error) &&
        Objects.equals(this.properties, outlineElement.properties);
  }

  @Override
  public int hashCode() {
    // Hash covers the same three fields, keeping it consistent with equals.
    return Objects.hash(name, error, properties);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class OutlineElement {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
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
    // Nested property text is indented by four spaces after each newline so it sits under its
    // field.
    return o.toString().replace("\n", "\n    ");
  }
}
