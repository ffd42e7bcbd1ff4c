/*
 * Carries the outcome of a propagation as a JSON model: a nested PropagationResult and an error
 * string. Both are optional and stay null until set, and nothing here requires one or the other.
 * Jackson maps both through the annotated getters and the setters, and the fluent methods return
 * the same instance for chaining. equals and hashCode rely on the nested result's own equality.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Result of a metadata propagation
 */
@Schema(name = "PropagationResponse", description = "Result of a metadata propagation")
public class PropagationResponse {

  private PropagationResult result;

  private String error;

  public PropagationResponse result(PropagationResult result) {
    this.result = result;
    return this;
  }

  /**
   * Get result
   * @return result
  */
  @Valid 
  @Schema(name = "result", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("result")
  public PropagationResult getResult() {
    // The getter carries @Valid, so Bean Validation of a response also checks the nested result
    // against that result's own constraints.
    return result;
  }

  public void setResult(PropagationResult result) {
    this.result = result;
  }

  public PropagationResponse error(String error) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PropagationResponse propagationResponse = (PropagationResponse) o;
    return Objects.equals(this.result, propagationResponse.result) &&
        Objects.equals(this.error, propagationResponse.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(result, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PropagationResponse {\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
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
    // Indents the nested result's multi-line text by one more level, so a line "    x: 1" inside
    // it prints here as "        x: 1".
    return o.toString().replace("\n", "\n    ");
  }
}
