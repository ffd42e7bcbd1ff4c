/*
 * Describes the progress of one execution for JSON through Jackson: its status, start and stop
 * times, and a list of TrackingPhase entries, plus "@self" and "@type" identity strings. Chaining
 * methods and plain setters write the same fields, and addPhasesItem builds the phase list one
 * entry at a time. equals, hashCode and toString all use the same six fields.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Tracking of an execution
 */
@Schema(name = "ExecutionTracking", description = "Tracking of an execution")
public class ExecutionTracking {

  private String atSelf;

  private String atType;

  /**
   * Read from JSON through ExecutionStatus.fromValue, so a status string that matches no constant
   * makes reading fail.
   */
  private ExecutionStatus status;

  /**
   * OffsetDateTime keeps the offset it was given. As a result, equals treats 10:00Z and
   * 12:00+02:00 as different values even though they are the same instant.
   */
  private OffsetDateTime startTime;

  private OffsetDateTime stopTime;

  @Valid
  private List<TrackingPhase> phases;

  public ExecutionTracking atSelf(String atSelf) {
    this.atSelf = atSelf;
    return this;
  }

  /**
   * Get atSelf
   * @return atSelf
  */
  @Schema(name = "@self", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@self")
  public String getAtSelf() {
    return atSelf;
  }

  public void setAtSelf(String atSelf) {
    this.atSelf = atSelf;
  }

  public ExecutionTracking atType(String atType) {
    this.atType = atType;
    return this;
  }

  /**
   * Get atType
   * @return atType
  */
  @Schema(name = "@type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@type")
  public String getAtType() {
    return atType;
  }

  public void setAtType(String atType) {
    this.atType = atType;
  }

  public ExecutionTracking status(ExecutionStatus status) {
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
  public ExecutionStatus getStatus() {
    return status;
  }

  public void setStatus(ExecutionStatus status) {
    this.status = status;
  }

  public ExecutionTracking startTime(OffsetDateTime startTime) {
    this.startTime = startTime;
    return this;
  }

  /**
   * Get startTime
   * @return startTime
  */
  @Schema(name = "startTime", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("startTime")
  public OffsetDateTime getStartTime() {
    return startTime;
  }

  public void setStartTime(OffsetDateTime startTime) {
    this.startTime = startTime;
  }

  public ExecutionTracking stopTime(OffsetDateTime stopTime) {
    this.stopTime = stopTime;
    return this;
  }

  /**
   * Get stopTime
   * @return stopTime
  */
  @Schema(name = "stopTime", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("stopTime")
  public OffsetDateTime getStopTime() {
    return stopTime;
  }

  public void setStopTime(OffsetDateTime stopTime) {
    this.stopTime = stopTime;
  }

  public ExecutionTracking phases(List<TrackingPhase> phases) {
    this.phases = phases;
    return this;
  }

  /**
   * Creates an ArrayList on the first call. After phases(list) or setPhases(list), entries go into
   * the caller's list, which must accept add.
   */
  public ExecutionTracking addPhasesItem(TrackingPhase phasesItem) {
    if (this.phases == null) {
      this.phases = new ArrayList<>();
    }
    this.phases.add(phasesItem);
    return this;
  }

  /**
   * Get phases
   * @return phases
  */
  @Valid 
  @Schema(name = "phases", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("phases")
  public List<TrackingPhase> getPhases() {
    // Returns the live list or null, never a copy, so changes made through the result change this
    // object.
    return phases;
  }

  public void setPhases(List<TrackingPhase> phases) {
    this.phases = phases;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass() test excludes subclasses, so equality only holds between two
    // ExecutionTracking objects exactly.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExecutionTracking executionTracking = (ExecutionTracking) o;
    // The phase lists compare element by element in order, so the same phases in a different order
    // are not equal.
    return Objects.equals(this.atSelf, executionTracking.atSelf) &&
        Objects.equals(this.atType, executionTracking.atType) &&
        Objects.equals(this.status, executionTracking.status) &&
        Objects.equals(this.startTime, executionTracking.startTime) &&
        Objects.equals(this.stopTime, executionTracking.stopTime) &&
        Objects.equals(this.phases, executionTracking.phases);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, keeping equal objects' hashes equal.
    return Objects.hash(atSelf, atType, status, startTime, stopTime, phases);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExecutionTracking {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    // OffsetDateTime prints in ISO-8601 form, for example 2020-01-01T10:00Z.
    sb.append("    startTime: ").append(toIndentedString(startTime)).append("\n");
    sb.append("    stopTime: ").append(toIndentedString(stopTime)).append("\n");
    sb.append("    phases: ").append(toIndentedString(phases)).append("\n");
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
    // Indents each line of a nested phase's toString by four more spaces.
    return o.toString().replace("\n", "\n    ");
  }
}
