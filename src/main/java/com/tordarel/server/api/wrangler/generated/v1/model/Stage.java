/*
 * Models a named stage holding an ordered list of stage elements, read from and written to JSON by
 * Jackson under the keys "name" and "elements" and described for the OpenAPI schema. Each field
 * can be set through a plain setter or through a fluent method that returns the same instance, so
 * calls can be chained. Equality, hashing and the text form are all built from both fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Stage of a job
 */
@Schema(name = "Stage", description = "Stage of a job")
public class Stage {

  private String name;

  @Valid
  private List<StageElement> elements;

  public Stage name(String name) {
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

  public Stage elements(List<StageElement> elements) {
    this.elements = elements;
    return this;
  }

  /**
   * Creates an ArrayList on first use when elements is null, so a fresh Stage accepts items at
   * once. A list passed earlier through elements() or setElements is appended to in place, and an
   * unmodifiable one would throw UnsupportedOperationException.
   */
  public Stage addElementsItem(StageElement elementsItem) {
    if (this.elements == null) {
      this.elements = new ArrayList<>();
    }
    this.elements.add(elementsItem);
    return this;
  }

  /**
   * Get elements
   * @return elements
  */
  @Valid 
  @Schema(name = "elements", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("elements")
  public List<StageElement> getElements() {
    return elements;
  }

  public void setElements(List<StageElement> elements) {
    this.elements = elements;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() rather than using instanceof means an instance of any subclass is never
    // equal to a plain Stage.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Stage stage = (Stage) o;
    // Objects.equals treats two null fields as equal, and lists match only with equal elements in
    // the same order.
    return Objects.equals(this.name, stage.name) &&
        Objects.equals(this.elements, stage.elements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, elements);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Stage {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    elements: ").append(toIndentedString(elements)).append("\n");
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
