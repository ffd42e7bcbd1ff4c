/*
 * Holds the check result for one step: an optional condition error, a general step error, and two
 * string-to-string maps for input column labels and source names. Each map starts as null and
 * becomes a HashMap on the first put call, or is replaced wholesale by its setters. Every map is
 * stored by reference, not copied. equals, hashCode and toString use all four fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Check of a step
 */
@Schema(name = "CheckConfigStep", description = "Check of a step")
public class CheckConfigStep {

  private CheckConfigConditionError conditionError;

  @Valid
  private Map<String, String> inputColumnLabels;

  @Valid
  private Map<String, String> sourceNames;

  private CheckConfigStepError error;

  public CheckConfigStep conditionError(CheckConfigConditionError conditionError) {
    this.conditionError = conditionError;
    return this;
  }

  /**
   * Get conditionError
   * @return conditionError
  */
  @Valid 
  @Schema(name = "conditionError", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("conditionError")
  public CheckConfigConditionError getConditionError() {
    return conditionError;
  }

  public void setConditionError(CheckConfigConditionError conditionError) {
    this.conditionError = conditionError;
  }

  /**
   * Stores the caller's map itself, so both share later changes; null clears it.
   */
  public CheckConfigStep inputColumnLabels(Map<String, String> inputColumnLabels) {
    this.inputColumnLabels = inputColumnLabels;
    return this;
  }

  /**
   * Creates a HashMap on first use; putting an existing key replaces its earlier label, and
   * HashMap also accepts a null key.
   */
  public CheckConfigStep putInputColumnLabelsItem(String key, String inputColumnLabelsItem) {
    if (this.inputColumnLabels == null) {
      this.inputColumnLabels = new HashMap<>();
    }
    this.inputColumnLabels.put(key, inputColumnLabelsItem);
    return this;
  }

  /**
   * Get inputColumnLabels
   * @return inputColumnLabels
  */
  @Valid 
  @Schema(name = "inputColumnLabels", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("inputColumnLabels")
  public Map<String, String> getInputColumnLabels() {
    return inputColumnLabels;
  }

  public void setInputColumnLabels(Map<String, String> inputColumnLabels) {
    this.inputColumnLabels = inputColumnLabels;
  }

  public CheckConfigStep sourceNames(Map<String, String> sourceNames) {
    this.sourceNames = sourceNames;
    return this;
  }

  /**
   * Same lazy creation and replace-on-duplicate-key behaviour as putInputColumnLabelsItem, applied
   * to the source-name map.
   */
  public CheckConfigStep putSourceNamesItem(String key, String sourceNamesItem) {
    if (this.sourceNames == null) {
      this.sourceNames = new HashMap<>();
    }
    this.sourceNames.put(key, sourceNamesItem);
    return this;
  }

  /**
   * Get sourceNames
   * @return sourceNames
  */
  @Valid 
  @Schema(name = "sourceNames", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sourceNames")
  public Map<String, String> getSourceNames() {
    return sourceNames;
  }

  public void setSourceNames(Map<String, String> sourceNames) {
    this.sourceNames = sourceNames;
  }

  public CheckConfigStep error(CheckConfigStepError error) {
    this.error = error;
    return this;
  }

  /**
   * Get error
   * @return error
  */
  @Valid 
  @Schema(name = "error", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("error")
  public CheckConfigStepError getError() {
    return error;
  }

  public void setError(CheckConfigStepError error) {
    this.error = error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckConfigStep checkConfigStep = (CheckConfigStep) o;
    // Map equality compares entries regardless of order or map class, so a HashMap and another map
    // with the same entries count as equal.
    return Objects.equals(this.conditionError, checkConfigStep.conditionError) &&
        Objects.equals(this.inputColumnLabels, checkConfigStep.inputColumnLabels) &&
        Objects.equals(this.sourceNames, checkConfigStep.sourceNames) &&
        Objects.equals(this.error, checkConfigStep.error);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields as equals; a map's hash code is independent of its entry order.
    return Objects.hash(conditionError, inputColumnLabels, sourceNames, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigStep {\n");
    sb.append("    conditionError: ").append(toIndentedString(conditionError)).append("\n");
    // A map prints as "{key=value, ...}" in the map's iteration order, which for a HashMap is not
    // the order of insertion.
    sb.append("    inputColumnLabels: ").append(toIndentedString(inputColumnLabels)).append("\n");
    sb.append("    sourceNames: ").append(toIndentedString(sourceNames)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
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
    // Nested errors print their own blocks, and this indents each of their lines by four spaces
    // beneath the field name.
    return o.toString().replace("\n", "\n    ");
  }
}
