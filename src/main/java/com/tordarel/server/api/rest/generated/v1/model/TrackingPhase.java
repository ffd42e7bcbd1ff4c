/*
 * Holds the record of one numbered phase as exchanged in JSON: its result status, start and stop
 * times, duration, a memory figure and the per-component records under it. Values go in through
 * fluent methods, which set a field and return the same instance so calls can be chained, or
 * through plain setters. Getters carry the JSON names and schema metadata. equals, hashCode and
 * toString all cover the same seven fields, so two phases match only when every field is equal,
 * with the component list compared element by element.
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
 * Tracking of a phase
 */
@Schema(name = "TrackingPhase", description = "Tracking of a phase")
public class TrackingPhase {

  /**
   * Every field here is a boxed type, so an absent JSON value stays null rather than becoming 0;
   * all of them are marked not required in the schema.
   */
  private Integer phaseNumber;

  private ExecutionStatus result;

  private OffsetDateTime startTime;

  private OffsetDateTime stopTime;

  private Long duration;

  private Long memoryUtilization;

  @Valid
  private List<TrackingComponent> components;

  public TrackingPhase phaseNumber(Integer phaseNumber) {
    this.phaseNumber = phaseNumber;
    return this;
  }

  /**
   * Get phaseNumber
   * @return phaseNumber
  */
  @Schema(name = "phaseNumber", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("phaseNumber")
  public Integer getPhaseNumber() {
    return phaseNumber;
  }

  public void setPhaseNumber(Integer phaseNumber) {
    this.phaseNumber = phaseNumber;
  }

  public TrackingPhase result(ExecutionStatus result) {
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
  public ExecutionStatus getResult() {
    return result;
  }

  public void setResult(ExecutionStatus result) {
    this.result = result;
  }

  public TrackingPhase startTime(OffsetDateTime startTime) {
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

  public TrackingPhase stopTime(OffsetDateTime stopTime) {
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

  public TrackingPhase duration(Long duration) {
    this.duration = duration;
    return this;
  }

  /**
   * Get duration
   * @return duration
  */
  @Schema(name = "duration", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("duration")
  public Long getDuration() {
    return duration;
  }

  public void setDuration(Long duration) {
    this.duration = duration;
  }

  public TrackingPhase memoryUtilization(Long memoryUtilization) {
    this.memoryUtilization = memoryUtilization;
    return this;
  }

  /**
   * Get memoryUtilization
   * @return memoryUtilization
  */
  @Schema(name = "memoryUtilization", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("memoryUtilization")
  public Long getMemoryUtilization() {
    return memoryUtilization;
  }

  public void setMemoryUtilization(Long memoryUtilization) {
    this.memoryUtilization = memoryUtilization;
  }

  /**
   * Stores the caller's list reference as it is, so later changes to that list show through this
   * object and through its hashCode.
   */
  public TrackingPhase components(List<TrackingComponent> components) {
    this.components = components;
    return this;
  }

  /**
   * Creates an ArrayList on first use, so items can be added without setting a list first; if the
   * list came from components() or the setter and is unmodifiable, add throws
   * UnsupportedOperationException.
   */
  public TrackingPhase addComponentsItem(TrackingComponent componentsItem) {
    if (this.components == null) {
      this.components = new ArrayList<>();
    }
    this.components.add(componentsItem);
    return this;
  }

  /**
   * Get components
   * @return components
  */
  @Valid 
  @Schema(name = "components", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("components")
  public List<TrackingComponent> getComponents() {
    // Returns the live list, or null until a list is set or an item added, so callers must check
    // for null.
    return components;
  }

  public void setComponents(List<TrackingComponent> components) {
    this.components = components;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing with getClass rather than instanceof means an instance of a subclass never equals
    // a TrackingPhase, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TrackingPhase trackingPhase = (TrackingPhase) o;
    return Objects.equals(this.phaseNumber, trackingPhase.phaseNumber) &&
        Objects.equals(this.result, trackingPhase.result) &&
        Objects.equals(this.startTime, trackingPhase.startTime) &&
        Objects.equals(this.stopTime, trackingPhase.stopTime) &&
        Objects.equals(this.duration, trackingPhase.duration) &&
        Objects.equals(this.memoryUtilization, trackingPhase.memoryUtilization) &&
        Objects.equals(this.components, trackingPhase.components);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal phases hash alike; changing any field,
    // or the contents of the components list, changes the hash while the object sits in a
    // hash-based collection.
    return Objects.hash(phaseNumber, result, startTime, stopTime, duration, memoryUtilization, components);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class TrackingPhase {\n");
    sb.append("    phaseNumber: ").append(toIndentedString(phaseNumber)).append("\n");
    sb.append("    result: ").append(toIndentedString(result)).append("\n");
    sb.append("    startTime: ").append(toIndentedString(startTime)).append("\n");
    sb.append("    stopTime: ").append(toIndentedString(stopTime)).append("\n");
    sb.append("    duration: ").append(toIndentedString(duration)).append("\n");
    sb.append("    memoryUtilization: ").append(toIndentedString(memoryUtilization)).append("\n");
    // Nested components go through toIndentedString, so their multi-line text stays indented under
    // this entry.
    sb.append("    components: ").append(toIndentedString(components)).append("\n");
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
    // Indents continuation lines: a value printing as the two lines a and b comes out with b
    // prefixed by four spaces, so a nested object's lines sit under its field label; null prints
    // as the word null.
    return o.toString().replace("\n", "\n    ");
  }
}
