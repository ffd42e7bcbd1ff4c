/*
 * Carries the result of one job step as a mutable bean that Jackson reads and writes by the
 * property names on its getters: a step type, an optional error text and three string-to-string
 * maps. Each field can be set through a plain setter or through a fluent method that returns this
 * for chaining. The put...Item methods create a HashMap on first use, so callers can add entries
 * one at a time. equals, hashCode and toString all cover the same five fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of a job step
 */
@Schema(name = "JobRunStep", description = "Tracking of a job step")
public class JobRunStep {

  /**
   * Unset fields stay null, and every field is optional in the schema, so null means the value was
   * absent rather than empty.
   */
  private String stepType;

  private String error;

  /**
   * The three maps are held by reference: the fluent method, the setter and the getter all pass
   * the same instance, so edits made through any of them are seen by the others.
   */
  @Valid
  private Map<String, String> inputColumnLabels;

  @Valid
  private Map<String, String> sourceNames;

  @Valid
  private Map<String, String> properties;

  public JobRunStep stepType(String stepType) {
    this.stepType = stepType;
    return this;
  }

  /**
   * Get stepType
   * @return stepType
  */
  @Schema(name = "stepType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stepType")
  public String getStepType() {
    return stepType;
  }

  public void setStepType(String stepType) {
    this.stepType = stepType;
  }

  public JobRunStep error(String error) {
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

  public JobRunStep inputColumnLabels(Map<String, String> inputColumnLabels) {
    this.inputColumnLabels = inputColumnLabels;
    return this;
  }

  /**
   * Creates the map only when it is still null, then adds the entry, and a repeated key replaces
   * the earlier label. If a map was passed in earlier, the entry goes into that same map.
   */
  public JobRunStep putInputColumnLabelsItem(String key, String inputColumnLabelsItem) {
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

  public JobRunStep sourceNames(Map<String, String> sourceNames) {
    this.sourceNames = sourceNames;
    return this;
  }

  /**
   * A null map is replaced by a new HashMap before the put, so the first call on a fresh step
   * works without setSourceNames.
   */
  public JobRunStep putSourceNamesItem(String key, String sourceNamesItem) {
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

  public JobRunStep properties(Map<String, String> properties) {
    this.properties = properties;
    return this;
  }

  public JobRunStep putPropertiesItem(String key, String propertiesItem) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // JobRunStep, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobRunStep jobRunStep = (JobRunStep) o;
    // A null map and an empty map count as different, so setProperties(new HashMap<>()) makes a
    // step unequal to one whose properties were never set.
    return Objects.equals(this.stepType, jobRunStep.stepType) &&
        Objects.equals(this.error, jobRunStep.error) &&
        Objects.equals(this.inputColumnLabels, jobRunStep.inputColumnLabels) &&
        Objects.equals(this.sourceNames, jobRunStep.sourceNames) &&
        Objects.equals(this.properties, jobRunStep.properties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(stepType, error, inputColumnLabels, sourceNames, properties);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobRunStep {\n");
    sb.append("    stepType: ").append(toIndentedString(stepType)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
    sb.append("    inputColumnLabels: ").append(toIndentedString(inputColumnLabels)).append("\n");
    sb.append("    sourceNames: ").append(toIndentedString(sourceNames)).append("\n");
    sb.append("    properties: ").append(toIndentedString(properties)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Nulls print as the word null. For other values each newline is followed by four spaces, so a
    // nested "a\nb" prints as "a\n    b" under its label.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
