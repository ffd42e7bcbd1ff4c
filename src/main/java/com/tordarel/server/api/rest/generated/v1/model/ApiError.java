/*
 * Error body serialized to JSON, declared by GET /users for its 400, 403 and 404 responses. There
 * is no constructor, so all six fields start null. Each field can be filled with a fluent method
 * that returns this, so calls chain, or with a plain setter. Jackson reads the values through the
 * @JsonProperty getters. equals, hashCode and toString all cover the same six fields, and the
 * nested ApiErrorDetails takes part in them through its own versions of these methods.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Error response
 */
@Schema(name = "ApiError", description = "Error response")
public class ApiError {

  /**
   * Nullable Integer, so "not set" (null) stays distinct from a status of 0.
   */
  private Integer status;

  private String error;

  private String message;

  /**
   * OffsetDateTime equality also compares the offset. The same instant written as 10:00Z and as
   * 12:00+02:00 therefore makes two ApiError objects unequal.
   */
  private OffsetDateTime timestamp;

  private String path;

  private ApiErrorDetails details;

  /**
   * Fluent setter: it stores the value and returns this, so new ApiError().status(404).message(m)
   * builds the object in one expression. The other fluent methods in this class follow the same
   * pattern.
   */
  public ApiError status(Integer status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
  */
  @Schema(name = "status", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("status")
  public Integer getStatus() {
    return status;
  }

  public void setStatus(Integer status) {
    this.status = status;
  }

  public ApiError error(String error) {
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

  public ApiError message(String message) {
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

  public ApiError timestamp(OffsetDateTime timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  /**
   * Get timestamp
   * @return timestamp
  */
  @Schema(name = "timestamp", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("timestamp")
  public OffsetDateTime getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(OffsetDateTime timestamp) {
    this.timestamp = timestamp;
  }

  public ApiError path(String path) {
    this.path = path;
    return this;
  }

  /**
   * Get path
   * @return path
  */
  @Schema(name = "path", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public ApiError details(ApiErrorDetails details) {
    this.details = details;
    return this;
  }

  /**
   * Get details
   * @return details
  */
  @Valid 
  @Schema(name = "details", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("details")
  public ApiErrorDetails getDetails() {
    return details;
  }

  public void setDetails(ApiErrorDetails details) {
    this.details = details;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() rather than using instanceof means an instance of a subclass never
    // equals an ApiError, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiError apiError = (ApiError) o;
    // Objects.equals treats two nulls as equal, so two freshly created ApiError objects compare
    // equal.
    return Objects.equals(this.status, apiError.status) &&
        Objects.equals(this.error, apiError.error) &&
        Objects.equals(this.message, apiError.message) &&
        Objects.equals(this.timestamp, apiError.timestamp) &&
        Objects.equals(this.path, apiError.path) &&
        Objects.equals(this.details, apiError.details);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal objects get equal hash codes. A null
    // field hashes as 0 inside Objects.hash.
    return Objects.hash(status, error, message, timestamp, path, details);
  }

  @Override
  public String toString() {
    // The output has one "    name: value" line per field, for example "    status: 404", with
    // unset fields printed as "    path: null".
    StringBuilder sb = new StringBuilder();
    sb.append("class ApiError {\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    path: ").append(toIndentedString(path)).append("\n");
    sb.append("    details: ").append(toIndentedString(details)).append("\n");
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
    // When the details value prints as several lines, each of its inner lines gets four extra
    // spaces, so its "messages:" line sits eight spaces deep under the "details:" label.
    return o.toString().replace("\n", "\n    ");
  }
}
