/*
 * Records one run of a job as a JSON object: its status, start time, duration text, per-part
 * tracking and an error text. Every property has a getter, a setter and a fluent method that
 * returns this. None of the fields are checked against each other; for example, error can be set
 * regardless of status. equals, hashCode and toString use all five fields and recurse into the
 * nested status and tracking objects.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Last run of a job
 */
@Schema(name = "JobRun", description = "Last run of a job")
public class JobRun {

  private JobRunStatus status;

  /**
   * OffsetDateTime.equals compares the local date-time and the offset, so 10:00+01:00 and 09:00Z
   * are unequal here even though they are the same instant.
   */
  private OffsetDateTime started;

  /**
   * Kept as free text; nothing here parses it or checks its format.
   */
  private String duration;

  private JobRunTracking tracking;

  /**
   * Independent of status; setting one does not change the other.
   */
  private String error;

  public JobRun status(JobRunStatus status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
  */
  @Valid 
  @Schema(name = "status", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("status")
  public JobRunStatus getStatus() {
    return status;
  }

  public void setStatus(JobRunStatus status) {
    this.status = status;
  }

  public JobRun started(OffsetDateTime started) {
    this.started = started;
    return this;
  }

  /**
   * Get started
   * @return started
  */
  @Schema(name = "started", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("started")
  public OffsetDateTime getStarted() {
    return started;
  }

  public void setStarted(OffsetDateTime started) {
    this.started = started;
  }

  public JobRun duration(String duration) {
    this.duration = duration;
    return this;
  }

  /**
   * Get duration
   * @return duration
  */
  @Schema(name = "duration", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("duration")
  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public JobRun tracking(JobRunTracking tracking) {
    this.tracking = tracking;
    return this;
  }

  /**
   * Get tracking
   * @return tracking
  */
  @Valid 
  @Schema(name = "tracking", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("tracking")
  public JobRunTracking getTracking() {
    return tracking;
  }

  public void setTracking(JobRunTracking tracking) {
    this.tracking = tracking;
  }

  public JobRun error(String error) {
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
    // getClass check, so subclass instances never equal a JobRun.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobRun jobRun = (JobRun) o;
    // Compares all five fields with null-safe Objects.equals, including the OffsetDateTime rule
    // noted on started.
    return Objects.equals(this.status, jobRun.status) &&
        Objects.equals(this.started, jobRun.started) &&
        Objects.equals(this.duration, jobRun.duration) &&
        Objects.equals(this.tracking, jobRun.tracking) &&
        Objects.equals(this.error, jobRun.error);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal runs hash alike. Changing a field afterwards
    // changes the hash.
    return Objects.hash(status, started, duration, tracking, error);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobRun {\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    started: ").append(toIndentedString(started)).append("\n");
    sb.append("    duration: ").append(toIndentedString(duration)).append("\n");
    // tracking can print on several lines, and toIndentedString indents those lines so they stay
    // under "tracking:".
    sb.append("    tracking: ").append(toIndentedString(tracking)).append("\n");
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
    // Adds four spaces after every newline except the text's first line.
    return o.toString().replace("\n", "\n    ");
  }
}
