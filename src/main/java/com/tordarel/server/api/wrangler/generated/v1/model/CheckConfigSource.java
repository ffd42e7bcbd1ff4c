/*
 * Holds the check result for one job source: its id and an error as plain text. The fluent setters
 * return this for chaining. equals, hashCode and toString use both fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Check of a job source
 */
@Schema(name = "CheckConfigSource", description = "Check of a job source")
public class CheckConfigSource {

  private String id;

  /**
   * Kept as a plain string, unlike the structured CellError used for preview cells.
   */
  private String error;

  public CheckConfigSource id(String id) {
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

  public CheckConfigSource error(String error) {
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
    CheckConfigSource checkConfigSource = (CheckConfigSource) o;
    // Equal only when both the id and the error text match.
    return Objects.equals(this.id, checkConfigSource.id) &&
        Objects.equals(this.error, checkConfigSource.error);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal results always hash alike.
    return Objects.hash(id, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class CheckConfigSource {\n");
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
    // A multi-line error text is indented after each line break.
    return o.toString().replace("\n", "\n    ");
  }
}
