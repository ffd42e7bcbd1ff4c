/*
 * Models a named group of steps as a StageElement subclass that holds an ordered list of Step
 * objects. It overrides the inherited fluent setters to return StepGroup for chaining. equals,
 * hashCode and toString each fold in the result of the matching method on the parent. The group
 * name and its list of steps are optional fields mapped to the JSON keys "name" and "steps".
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Group of steps
 */
@Schema(name = "StepGroup", description = "Group of steps")
public class StepGroup extends StageElement {

  private String name;

  @Valid
  private List<Step> steps;

  public StepGroup name(String name) {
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

  public StepGroup steps(List<Step> steps) {
    this.steps = steps;
    return this;
  }

  /**
   * Creates an ArrayList on first use and appends in call order, which is the order the steps are
   * kept in.
   */
  public StepGroup addStepsItem(Step stepsItem) {
    if (this.steps == null) {
      this.steps = new ArrayList<>();
    }
    this.steps.add(stepsItem);
    return this;
  }

  /**
   * Get steps
   * @return steps
  */
  @Valid 
  @Schema(name = "steps", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("steps")
  public List<Step> getSteps() {
    return steps;
  }

  public void setSteps(List<Step> steps) {
    this.steps = steps;
  }

  /**
   * Calls the parent setter, then returns this as StepGroup, so a chain such as
   * enabled(true).name("g") keeps the subclass type.
   */
  @Override
  public StepGroup elementType(StageElementType elementType) {
    super.elementType(elementType);
    return this;
  }

  @Override
  public StepGroup enabled(Boolean enabled) {
    super.enabled(enabled);
    return this;
  }

  @Override
  public StepGroup condition(StageElementCondition condition) {
    super.condition(condition);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so a StepGroup never equals a Step even when the inherited state is the
    // same.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    StepGroup stepGroup = (StepGroup) o;
    // Steps must match element by element in order, and then the parent's equals must agree as
    // well.
    return Objects.equals(this.name, stepGroup.name) &&
        Objects.equals(this.steps, stepGroup.steps) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // Includes the parent's hash so that it matches the combined equals.
    return Objects.hash(name, steps, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class StepGroup {\n");
    // The parent's text comes first as an indented block, then the name and the nested step list.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    steps: ").append(toIndentedString(steps)).append("\n");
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
