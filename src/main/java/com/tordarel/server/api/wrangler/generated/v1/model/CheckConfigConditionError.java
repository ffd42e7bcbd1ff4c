/*
 * Holds the error message for a step condition as a single string. It is used by CheckConfigStep,
 * and its equals, hashCode and toString each rely on that one field.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Error of a step condition
 */
@Schema(name = "CheckConfigConditionError", description = "Error of a step condition")
public class CheckConfigConditionError {

  private String errorMessage;

  public CheckConfigConditionError errorMessage(String errorMessage) {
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
    CheckConfigConditionError checkConfigConditionError = (CheckConfigConditionError) o;
    // Equal only when both messages match, with two null messages counting as equal.
    return Objects.equals(this.errorMessage, checkConfigConditionError.errorMessage);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the one value in an array, so the result is 31 plus the message's hash
    // code (31 for a null message), not the string's hash code itself.
    return Objects.hash(errorMessage);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigConditionError {\n");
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
    // A multi-line message gets four spaces after each line break, so it stays aligned inside the
    // printed block.
    return o.toString().replace("\n", "\n    ");
  }
}
