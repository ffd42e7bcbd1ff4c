/*
 * Holds one error in mapping a job column onto a target column: the target column name, the job
 * column name and the error message, all as strings. CheckConfig keeps these in grouped lists. The
 * fluent setters return this for chaining. equals, hashCode and toString use all three fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Error of a target column mapping
 */
@Schema(name = "CheckConfigMappingError", description = "Error of a target column mapping")
public class CheckConfigMappingError {

  /**
   * The column on the target side of the mapping.
   */
  private String targetColumn;

  /**
   * The job column mapped onto targetColumn; it may be null, since no field here is required.
   */
  private String jobColumn;

  private String errorMessage;

  /**
   * Returns this, so a full error can be built in one chain such as new
   * CheckConfigMappingError().targetColumn(t).jobColumn(j).errorMessage(m).
   */
  public CheckConfigMappingError targetColumn(String targetColumn) {
    this.targetColumn = targetColumn;
    return this;
  }

  /**
   * Get targetColumn
   * @return targetColumn
  */
  @Schema(name = "targetColumn", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targetColumn")
  public String getTargetColumn() {
    return targetColumn;
  }

  public void setTargetColumn(String targetColumn) {
    this.targetColumn = targetColumn;
  }

  public CheckConfigMappingError jobColumn(String jobColumn) {
    this.jobColumn = jobColumn;
    return this;
  }

  /**
   * Get jobColumn
   * @return jobColumn
  */
  @Schema(name = "jobColumn", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobColumn")
  public String getJobColumn() {
    return jobColumn;
  }

  public void setJobColumn(String jobColumn) {
    this.jobColumn = jobColumn;
  }

  public CheckConfigMappingError errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  /**
   * Get errorMessage
   * @return errorMessage
  */
  @Schema(name = "errorMessage", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("errorMessage")
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckConfigMappingError checkConfigMappingError = (CheckConfigMappingError) o;
    // All three fields must match for equality; the same message on a different pair of columns is
    // a different error.
    return Objects.equals(this.targetColumn, checkConfigMappingError.targetColumn) &&
        Objects.equals(this.jobColumn, checkConfigMappingError.jobColumn) &&
        Objects.equals(this.errorMessage, checkConfigMappingError.errorMessage);
  }

  @Override
  public int hashCode() {
    // Field order in Objects.hash matters, so swapped target and job column values generally give
    // different hashes.
    return Objects.hash(targetColumn, jobColumn, errorMessage);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigMappingError {\n");
    sb.append("    targetColumn: ").append(toIndentedString(targetColumn)).append("\n");
    sb.append("    jobColumn: ").append(toIndentedString(jobColumn)).append("\n");
    sb.append("    errorMessage: ").append(toIndentedString(errorMessage)).append("\n");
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
    // Null fields print as the text "null" instead of throwing.
    return o.toString().replace("\n", "\n    ");
  }
}
