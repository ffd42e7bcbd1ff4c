/*
 * Holds one error found while checking a configuration step, as two optional strings: a message
 * and the name of the step property it concerns. Jackson maps them under the JSON names
 * errorMessage and stepPropertyName. Fields can be set either through plain setters or through
 * fluent methods that return this, so calls can be chained. equals, hashCode and toString all
 * cover both fields, so two errors with the same strings, nulls included, are equal and hash
 * alike.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Error of a step
 */
@Schema(name = "CheckConfigStepError", description = "Error of a step")
public class CheckConfigStepError {

  private String errorMessage;

  private String stepPropertyName;

  /**
   * Assigns the message and returns this, so a caller can chain it, as in new
   * CheckConfigStepError().errorMessage(m).stepPropertyName(p).
   */
  public CheckConfigStepError errorMessage(String errorMessage) {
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

  public CheckConfigStepError stepPropertyName(String stepPropertyName) {
    this.stepPropertyName = stepPropertyName;
    return this;
  }

  /**
   * Get stepPropertyName
   * @return stepPropertyName
  */
  @Schema(name = "stepPropertyName", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stepPropertyName")
  public String getStepPropertyName() {
    return stepPropertyName;
  }

  public void setStepPropertyName(String stepPropertyName) {
    this.stepPropertyName = stepPropertyName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Because this compares getClass() rather than using instanceof, an instance of a subclass
    // never equals a plain CheckConfigStepError, even when both fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckConfigStepError checkConfigStepError = (CheckConfigStepError) o;
    // Objects.equals counts two nulls as equal, so two empty errors compare equal.
    return Objects.equals(this.errorMessage, checkConfigStepError.errorMessage) &&
        Objects.equals(this.stepPropertyName, checkConfigStepError.stepPropertyName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(errorMessage, stepPropertyName);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigStepError {\n");
    sb.append("    errorMessage: ").append(toIndentedString(errorMessage)).append("\n");
    sb.append("    stepPropertyName: ").append(toIndentedString(stepPropertyName)).append("\n");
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
    // Indents each line after the first by four spaces so that a multi-line value stays under its
    // label; for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
