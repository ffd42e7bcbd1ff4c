/*
 * Collects the result of checking a job configuration: one list of checks each for sources,
 * targets and stages, plus mapping errors grouped as a list of lists. Each list starts as null and
 * is created as an ArrayList on the first add call, or replaced wholesale by its fluent or plain
 * setter. Every list is stored by reference, not copied. equals, hashCode and toString walk all
 * four lists.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Check of the configuration of a job
 */
@Schema(name = "CheckConfig", description = "Check of the configuration of a job")
public class CheckConfig {

  @Valid
  private List<CheckConfigSource> sources;

  @Valid
  private List<CheckConfigTarget> targets;

  @Valid
  private List<CheckConfigStage> stages;

  /**
   * Each outer element is a whole group of mapping errors, so the outer size counts groups, not
   * errors.
   */
  @Valid
  private List<List<CheckConfigMappingError>> mappingErrors;

  public CheckConfig sources(List<CheckConfigSource> sources) {
    this.sources = sources;
    return this;
  }

  /**
   * Creates the list on first use; setting sources to an unmodifiable list first would make this
   * add throw.
   */
  public CheckConfig addSourcesItem(CheckConfigSource sourcesItem) {
    if (this.sources == null) {
      this.sources = new ArrayList<>();
    }
    this.sources.add(sourcesItem);
    return this;
  }

  /**
   * Get sources
   * @return sources
  */
  @Valid 
  @Schema(name = "sources", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sources")
  public List<CheckConfigSource> getSources() {
    return sources;
  }

  public void setSources(List<CheckConfigSource> sources) {
    this.sources = sources;
  }

  public CheckConfig targets(List<CheckConfigTarget> targets) {
    this.targets = targets;
    return this;
  }

  /**
   * Same lazy creation as for sources, applied to the target list.
   */
  public CheckConfig addTargetsItem(CheckConfigTarget targetsItem) {
    if (this.targets == null) {
      this.targets = new ArrayList<>();
    }
    this.targets.add(targetsItem);
    return this;
  }

  /**
   * Get targets
   * @return targets
  */
  @Valid 
  @Schema(name = "targets", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targets")
  public List<CheckConfigTarget> getTargets() {
    return targets;
  }

  public void setTargets(List<CheckConfigTarget> targets) {
    this.targets = targets;
  }

  public CheckConfig stages(List<CheckConfigStage> stages) {
    this.stages = stages;
    return this;
  }

  /**
   * Same lazy creation as for sources, applied to the stage list.
   */
  public CheckConfig addStagesItem(CheckConfigStage stagesItem) {
    if (this.stages == null) {
      this.stages = new ArrayList<>();
    }
    this.stages.add(stagesItem);
    return this;
  }

  /**
   * Get stages
   * @return stages
  */
  @Valid 
  @Schema(name = "stages", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stages")
  public List<CheckConfigStage> getStages() {
    return stages;
  }

  public void setStages(List<CheckConfigStage> stages) {
    this.stages = stages;
  }

  public CheckConfig mappingErrors(List<List<CheckConfigMappingError>> mappingErrors) {
    this.mappingErrors = mappingErrors;
    return this;
  }

  /**
   * Adds the given inner list as one element: adding a group of two errors to an empty outer list
   * gives an outer size of 1, not 2, and the inner list is shared with the caller.
   */
  public CheckConfig addMappingErrorsItem(List<CheckConfigMappingError> mappingErrorsItem) {
    if (this.mappingErrors == null) {
      this.mappingErrors = new ArrayList<>();
    }
    this.mappingErrors.add(mappingErrorsItem);
    return this;
  }

  /**
   * Get mappingErrors
   * @return mappingErrors
  */
  @Valid 
  @Schema(name = "mappingErrors", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("mappingErrors")
  public List<List<CheckConfigMappingError>> getMappingErrors() {
    return mappingErrors;
  }

  public void setMappingErrors(List<List<CheckConfigMappingError>> mappingErrors) {
    this.mappingErrors = mappingErrors;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckConfig checkConfig = (CheckConfig) o;
    // All four lists are compared element by element and in order, including the inner lists of
    // mappingErrors.
    return Objects.equals(this.sources, checkConfig.sources) &&
        Objects.equals(this.targets, checkConfig.targets) &&
        Objects.equals(this.stages, checkConfig.stages) &&
        Objects.equals(this.mappingErrors, checkConfig.mappingErrors);
  }

  @Override
  public int hashCode() {
    // Uses the same four lists as equals, so equal checks always hash alike.
    return Objects.hash(sources, targets, stages, mappingErrors);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfig {\n");
    sb.append("    sources: ").append(toIndentedString(sources)).append("\n");
    sb.append("    targets: ").append(toIndentedString(targets)).append("\n");
    sb.append("    stages: ").append(toIndentedString(stages)).append("\n");
    // The nested lists print as "[[...], [...]]", and any line breaks inside are indented by four
    // spaces.
    sb.append("    mappingErrors: ").append(toIndentedString(mappingErrors)).append("\n");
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
