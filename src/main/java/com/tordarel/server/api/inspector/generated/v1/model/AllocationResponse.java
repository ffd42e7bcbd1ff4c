/*
 * Carries the outcome of allocating a job's components: a map from string keys to integers under
 * "result" and a message under "error", both optional in the schema. Either field may stay null,
 * and nothing here requires that one of them be set. Equality, hashing and the text form compare
 * both fields together.
 */
package com.tordarel.server.api.inspector.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Allocation of the components of a job
 */
@Schema(name = "AllocationResponse", description = "Allocation of the components of a job")
public class AllocationResponse {

  /**
   * Null until it is set or until putResultItem first runs, so getResult on a fresh instance
   * returns null rather than an empty map.
   */
  @Valid
  private Map<String, Integer> result;

  private String error;

  public AllocationResponse result(Map<String, Integer> result) {
    this.result = result;
    return this;
  }

  public AllocationResponse putResultItem(String key, Integer resultItem) {
    // Creates the HashMap on the first put; a repeated key overwrites its earlier integer.
    if (this.result == null) {
      this.result = new HashMap<>();
    }
    this.result.put(key, resultItem);
    return this;
  }

  /**
   * Get result
   * @return result
  */
  @Valid 
  @Schema(name = "result", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("result")
  public Map<String, Integer> getResult() {
    return result;
  }

  public void setResult(Map<String, Integer> result) {
    this.result = result;
  }

  public AllocationResponse error(String error) {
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
    AllocationResponse allocationResponse = (AllocationResponse) o;
    return Objects.equals(this.result, allocationResponse.result) &&
        Objects.equals(this.error, allocationResponse.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(result, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AllocationResponse {\n");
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
    // Example: a value whose text is "a\nb" becomes "a\n    b", so its second line sits under the
    // field label.
    return o.toString().replace("\n", "\n    ");
  }
}
