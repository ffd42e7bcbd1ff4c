/*
 * Reports the check result for one job target as a target id and an optional error string, both
 * serialized by Jackson under the names id and error. Fluent methods return this for chaining, and
 * plain setters do the same assignments. Equality, hashing and the printed form are built from
 * both fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Check of a job target
 */
@Schema(name = "CheckConfigTarget", description = "Check of a job target")
public class CheckConfigTarget {

  private String id;

  /**
   * A null error and an empty string are different values to equals and hashCode, so code that
   * reads this field must decide which of them means the check passed.
   */
  private String error;

  public CheckConfigTarget id(String id) {
    this.id = id;
    return this;
  }

  /**
   * Get id
   * @return id
  */
  @Schema(name = "id", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public CheckConfigTarget error(String error) {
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
    // Comparing exact classes means a subclass instance with identical fields is still unequal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CheckConfigTarget checkConfigTarget = (CheckConfigTarget) o;
    return Objects.equals(this.id, checkConfigTarget.id) &&
        Objects.equals(this.error, checkConfigTarget.error);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal objects always give the same hash; null fields
    // are allowed.
    return Objects.hash(id, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigTarget {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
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
    // A null value is printed as the word null rather than throwing, and any newline inside the
    // value gets four spaces of indent added.
    return o.toString().replace("\n", "\n    ");
  }
}
