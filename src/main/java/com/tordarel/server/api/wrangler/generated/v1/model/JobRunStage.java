/*
 * Tracks one stage of a job run as a JSON object whose only property maps string keys to
 * JobRunStep entries. The map can be set whole or grown one entry at a time, and equals, hashCode
 * and toString all depend only on that map.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of a job stage
 */
@Schema(name = "JobRunStage", description = "Tracking of a job stage")
public class JobRunStage {

  @Valid
  private Map<String, JobRunStep> steps;

  public JobRunStage steps(Map<String, JobRunStep> steps) {
    this.steps = steps;
    return this;
  }

  /**
   * Creates a HashMap on the first put. A repeated key replaces the earlier step, and HashMap
   * accepts a null key.
   */
  public JobRunStage putStepsItem(String key, JobRunStep stepsItem) {
    if (this.steps == null) {
      this.steps = new HashMap<>();
    }
    this.steps.put(key, stepsItem);
    return this;
  }

  /**
   * Get steps
   * @return steps
  */
  @Valid 
  @Schema(name = "steps", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("steps")
  public Map<String, JobRunStep> getSteps() {
    return steps;
  }

  public void setSteps(Map<String, JobRunStep> steps) {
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
    JobRunStage jobRunStage = (JobRunStage) o;
    // Map equality ignores insertion order, so the same key-value pairs added in any order compare
    // equal.
    return Objects.equals(this.steps, jobRunStage.steps);
  }

  @Override
  public int hashCode() {
    return Objects.hash(steps);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobRunStage {\n");
    // When steps is a HashMap, its iteration order is unspecified, so the order of entries in this
    // output can vary.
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
