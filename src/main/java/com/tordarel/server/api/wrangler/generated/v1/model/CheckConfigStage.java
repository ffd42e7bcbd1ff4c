/*
 * Holds the check result for one stage as an ordered list of step checks, each a CheckConfigStep.
 * The list is either set whole or built one step at a time. equals, hashCode and toString all go
 * through that single list.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Check of a stage
 */
@Schema(name = "CheckConfigStage", description = "Check of a stage")
public class CheckConfigStage {

  @Valid
  private List<CheckConfigStep> steps;

  public CheckConfigStage steps(List<CheckConfigStep> steps) {
    this.steps = steps;
    return this;
  }

  /**
   * Creates the ArrayList on first use and appends in call order, so list positions follow the
   * order in which steps were added.
   */
  public CheckConfigStage addStepsItem(CheckConfigStep stepsItem) {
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
  public List<CheckConfigStep> getSteps() {
    return steps;
  }

  public void setSteps(List<CheckConfigStep> steps) {
    this.steps = steps;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckConfigStage checkConfigStage = (CheckConfigStage) o;
    // Lists are compared element by element and in order, so the same steps in another order make
    // two stages unequal.
    return Objects.equals(this.steps, checkConfigStage.steps);
  }

  @Override
  public int hashCode() {
    // With one argument, Objects.hash gives 31 plus the list's hash code, or 31 when the list is
    // null.
    return Objects.hash(steps);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigStage {\n");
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
    // Each step's multi-line toString is pushed one level deeper under "steps:".
    return o.toString().replace("\n", "\n    ");
  }
}
