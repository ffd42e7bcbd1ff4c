/*
 * Tracks one source of a job run as a JSON object: which kind of source it is, an error text, and
 * how many records it counted. All three properties are optional. Each has a getter, a setter and
 * a fluent method that returns this, and equals, hashCode and toString cover the same three
 * fields.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of a job source
 */
@Schema(name = "JobRunSource", description = "Tracking of a job source")
public class JobRunSource {

  private SourceType sourceType;

  private String error;

  /**
   * A boxed Long, so an unset count stays null and is distinct from a count of 0.
   */
  private Long recordCount;

  public JobRunSource sourceType(SourceType sourceType) {
    this.sourceType = sourceType;
    return this;
  }

  /**
   * Get sourceType
   * @return sourceType
  */
  @Valid 
  @Schema(name = "sourceType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sourceType")
  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  public JobRunSource error(String error) {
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

  /**
   * Takes a Long, so passing null clears the count instead of failing.
   */
  public JobRunSource recordCount(Long recordCount) {
    this.recordCount = recordCount;
    return this;
  }

  /**
   * Get recordCount
   * @return recordCount
  */
  @Schema(name = "recordCount", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("recordCount")
  public Long getRecordCount() {
    return recordCount;
  }

  public void setRecordCount(Long recordCount) {
    this.recordCount = recordCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass comparison, so a subclass instance never compares equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobRunSource jobRunSource = (JobRunSource) o;
    // Objects.equals calls Long.equals, which compares numeric values rather than references. Two
    // separate Long objects holding 5000 are therefore equal.
    return Objects.equals(this.sourceType, jobRunSource.sourceType) &&
        Objects.equals(this.error, jobRunSource.error) &&
        Objects.equals(this.recordCount, jobRunSource.recordCount);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hash(sourceType, error, recordCount);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobRunSource {\n");
    sb.append("    sourceType: ").append(toIndentedString(sourceType)).append("\n");
    sb.append("    error: ").append(toIndentedString(error)).append("\n");
    sb.append("    recordCount: ").append(toIndentedString(recordCount)).append("\n");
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
    // Adds four spaces after each newline, keeping a multi-line nested value aligned under its
    // label.
    return o.toString().replace("\n", "\n    ");
  }
}
