/*
 * Extends the job run tracking bean with per-stage results keyed by string and with error counts
 * grouped by column and by step. It overrides the parent's chainable setters only to narrow their
 * return type, so a chain that starts on this class can mix parent and child setters. equals,
 * hashCode and toString handle the three added maps and then defer to JobRunTracking for the
 * inherited fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of a job run with its stages and steps
 */
@Schema(name = "JobRunTrackingDetailed", description = "Tracking of a job run with its stages and steps")
public class JobRunTrackingDetailed extends JobRunTracking {

  /**
   * Maps are stored as given, and the getters return the same instance, so entries a caller adds
   * after getStages appear in this object.
   */
  @Valid
  private Map<String, JobRunStage> stages;

  /**
   * Counts are boxed Long values. A null map means no counts were supplied, and equals treats it
   * as different from an empty map.
   */
  @Valid
  private Map<String, Long> errorsByColumn;

  @Valid
  private Map<String, Long> errorsByStep;

  public JobRunTrackingDetailed stages(Map<String, JobRunStage> stages) {
    this.stages = stages;
    return this;
  }

  /**
   * Creates a HashMap on the first call, then stores the stage; putting a second stage under an
   * existing key replaces the first.
   */
  public JobRunTrackingDetailed putStagesItem(String key, JobRunStage stagesItem) {
    if (this.stages == null) {
      this.stages = new HashMap<>();
    }
    this.stages.put(key, stagesItem);
    return this;
  }

  /**
   * Get stages
   * @return stages
  */
  @Valid 
  @Schema(name = "stages", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stages")
  public Map<String, JobRunStage> getStages() {
    return stages;
  }

  public void setStages(Map<String, JobRunStage> stages) {
    this.stages = stages;
  }

  public JobRunTrackingDetailed errorsByColumn(Map<String, Long> errorsByColumn) {
    this.errorsByColumn = errorsByColumn;
    return this;
  }

  /**
   * The put replaces rather than adds, so putErrorsByColumnItem("a", 2L) after ("a", 3L) leaves 2
   * for that column.
   */
  public JobRunTrackingDetailed putErrorsByColumnItem(String key, Long errorsByColumnItem) {
    if (this.errorsByColumn == null) {
      this.errorsByColumn = new HashMap<>();
    }
    this.errorsByColumn.put(key, errorsByColumnItem);
    return this;
  }

  /**
   * Get errorsByColumn
   * @return errorsByColumn
  */
  @Valid 
  @Schema(name = "errorsByColumn", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errorsByColumn")
  public Map<String, Long> getErrorsByColumn() {
    return errorsByColumn;
  }

  public void setErrorsByColumn(Map<String, Long> errorsByColumn) {
    this.errorsByColumn = errorsByColumn;
  }

  public JobRunTrackingDetailed errorsByStep(Map<String, Long> errorsByStep) {
    this.errorsByStep = errorsByStep;
    return this;
  }

  public JobRunTrackingDetailed putErrorsByStepItem(String key, Long errorsByStepItem) {
    if (this.errorsByStep == null) {
      this.errorsByStep = new HashMap<>();
    }
    this.errorsByStep.put(key, errorsByStepItem);
    return this;
  }

  /**
   * Get errorsByStep
   * @return errorsByStep
  */
  @Valid 
  @Schema(name = "errorsByStep", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errorsByStep")
  public Map<String, Long> getErrorsByStep() {
    return errorsByStep;
  }

  public void setErrorsByStep(Map<String, Long> errorsByStep) {
    this.errorsByStep = errorsByStep;
  }

  /**
   * Each override calls the parent setter for its effect and returns this typed as
   * JobRunTrackingDetailed, so new JobRunTrackingDetailed().dryRun(true).putStagesItem(k, s)
   * compiles.
   */
  @Override
  public JobRunTrackingDetailed trackingType(TrackingType trackingType) {
    super.trackingType(trackingType);
    return this;
  }

  @Override
  public JobRunTrackingDetailed dryRun(Boolean dryRun) {
    super.dryRun(dryRun);
    return this;
  }

  @Override
  public JobRunTrackingDetailed sources(List<JobRunSource> sources) {
    super.sources(sources);
    return this;
  }

  @Override
  public JobRunTrackingDetailed addSourcesItem(JobRunSource sourcesItem) {
    super.addSourcesItem(sourcesItem);
    return this;
  }

  @Override
  public JobRunTrackingDetailed targets(List<JobRunTarget> targets) {
    super.targets(targets);
    return this;
  }

  @Override
  public JobRunTrackingDetailed addTargetsItem(JobRunTarget targetsItem) {
    super.addTargetsItem(targetsItem);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact-class check, so a plain JobRunTracking is never equal to a JobRunTrackingDetailed,
    // even when the inherited fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobRunTrackingDetailed jobRunTrackingDetailed = (JobRunTrackingDetailed) o;
    // The child maps are compared first and super.equals runs last, so the inherited fields decide
    // the result only when all three maps already match.
    return Objects.equals(this.stages, jobRunTrackingDetailed.stages) &&
        Objects.equals(this.errorsByColumn, jobRunTrackingDetailed.errorsByColumn) &&
        Objects.equals(this.errorsByStep, jobRunTrackingDetailed.errorsByStep) &&
        super.equals(o);
  }

  @Override
  public int hashCode() {
    // super.hashCode is folded in as one more element, which keeps the hash in line with equals,
    // since equals also consults the parent.
    return Objects.hash(stages, errorsByColumn, errorsByStep, super.hashCode());
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobRunTrackingDetailed {\n");
    // The parent's own toString output is nested as the first entry, with four spaces added after
    // each newline so it sits inside this block.
    sb.append("    ").append(toIndentedString(super.toString())).append("\n");
    sb.append("    stages: ").append(toIndentedString(stages)).append("\n");
    sb.append("    errorsByColumn: ").append(toIndentedString(errorsByColumn)).append("\n");
    sb.append("    errorsByStep: ").append(toIndentedString(errorsByStep)).append("\n");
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
