/*
 * Holds one error reported for a job as four optional strings, which Jackson reads and writes
 * under the same JSON names through the annotated getters. Each field can be set with a plain
 * setter or with a same-named method that returns this, so calls chain, e.g. new
 * JobError().componentId("c1").message("failed"). equals, hashCode and toString all cover the same
 * four fields, so two errors with equal strings, nulls included, compare equal and hash alike.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Error of a job
 */
@Schema(name = "JobError", description = "Error of a job")
public class JobError {

  /**
   * Every field starts null and stays null unless set; the schema marks none of them as required.
   */
  private String componentId;

  private String componentType;

  private String message;

  private String exception;

  public JobError componentId(String componentId) {
    this.componentId = componentId;
    return this;
  }

  /**
   * Get componentId
   * @return componentId
  */
  @Schema(name = "componentId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("componentId")
  public String getComponentId() {
    return componentId;
  }

  public void setComponentId(String componentId) {
    this.componentId = componentId;
  }

  public JobError componentType(String componentType) {
    this.componentType = componentType;
    return this;
  }

  /**
   * Get componentType
   * @return componentType
  */
  @Schema(name = "componentType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("componentType")
  public String getComponentType() {
    return componentType;
  }

  public void setComponentType(String componentType) {
    this.componentType = componentType;
  }

  public JobError message(String message) {
    this.message = message;
    return this;
  }

  /**
   * Get message
   * @return message
  */
  @Schema(name = "message", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public JobError exception(String exception) {
    this.exception = exception;
    return this;
  }

  /**
   * Get exception
   * @return exception
  */
  @Schema(name = "exception", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("exception")
  public String getException() {
    return exception;
  }

  public void setException(String exception) {
    this.exception = exception;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Using getClass rather than instanceof means an instance of a subclass never equals a plain
    // JobError, even with the same field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobError jobError = (JobError) o;
    // Objects.equals treats two nulls as equal, so two errors with nothing set compare true.
    return Objects.equals(this.componentId, jobError.componentId) &&
        Objects.equals(this.componentType, jobError.componentType) &&
        Objects.equals(this.message, jobError.message) &&
        Objects.equals(this.exception, jobError.exception);
  }

  @Override
  public int hashCode() {
    return Objects.hash(componentId, componentType, message, exception);
  }

  @Override
  public String toString() {
    // The output spans several lines, one per field, e.g. "class JobError {\n    componentId: c1\n
    // ... }", and unset fields print as null.
    StringBuilder sb = new StringBuilder();
    sb.append("class JobError {\n");
    sb.append("    componentId: ").append(toIndentedString(componentId)).append("\n");
    sb.append("    componentType: ").append(toIndentedString(componentType)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("    exception: ").append(toIndentedString(exception)).append("\n");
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
    // Indents every line after the first by four more spaces, so a value holding "a\nb" prints as
    // "a\n    b" and stays under its field label.
    return o.toString().replace("\n", "\n    ");
  }
}
