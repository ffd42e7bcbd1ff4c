/*
 * Carries four optional string links for an execution (tracking, log, children and
 * childrenTracking) as a JSON object that Jackson maps through the annotated getters. Each value
 * can be set with a chaining method that returns this or with a void setter, and both write the
 * same field. equals, hashCode and toString each cover all four fields together.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Links of an execution
 */
@Schema(name = "ExecutionLinks", description = "Links of an execution")
public class ExecutionLinks {

  private String tracking;

  private String log;

  private String children;

  private String childrenTracking;

  /**
   * Returns this, so a whole object can be built in one expression, such as new
   * ExecutionLinks().tracking(a).log(b).
   */
  public ExecutionLinks tracking(String tracking) {
    this.tracking = tracking;
    return this;
  }

  /**
   * Get tracking
   * @return tracking
  */
  @Schema(name = "tracking", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("tracking")
  public String getTracking() {
    return tracking;
  }

  public void setTracking(String tracking) {
    this.tracking = tracking;
  }

  public ExecutionLinks log(String log) {
    this.log = log;
    return this;
  }

  /**
   * Get log
   * @return log
  */
  @Schema(name = "log", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("log")
  public String getLog() {
    return log;
  }

  public void setLog(String log) {
    this.log = log;
  }

  public ExecutionLinks children(String children) {
    this.children = children;
    return this;
  }

  /**
   * Get children
   * @return children
  */
  @Schema(name = "children", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("children")
  public String getChildren() {
    return children;
  }

  public void setChildren(String children) {
    this.children = children;
  }

  public ExecutionLinks childrenTracking(String childrenTracking) {
    this.childrenTracking = childrenTracking;
    return this;
  }

  /**
   * Get childrenTracking
   * @return childrenTracking
  */
  @Schema(name = "childrenTracking", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("childrenTracking")
  public String getChildrenTracking() {
    return childrenTracking;
  }

  public void setChildrenTracking(String childrenTracking) {
    this.childrenTracking = childrenTracking;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Rejects null and any other runtime class, subclasses included, before the cast below.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExecutionLinks executionLinks = (ExecutionLinks) o;
    // All four links must match. Null matches only null, so a null log and an empty log are not
    // equal.
    return Objects.equals(this.tracking, executionLinks.tracking) &&
        Objects.equals(this.log, executionLinks.log) &&
        Objects.equals(this.children, executionLinks.children) &&
        Objects.equals(this.childrenTracking, executionLinks.childrenTracking);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, which keeps equal objects' hashes equal.
    return Objects.hash(tracking, log, children, childrenTracking);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ExecutionLinks {\n");
    sb.append("    tracking: ").append(toIndentedString(tracking)).append("\n");
    sb.append("    log: ").append(toIndentedString(log)).append("\n");
    sb.append("    children: ").append(toIndentedString(children)).append("\n");
    sb.append("    childrenTracking: ").append(toIndentedString(childrenTracking)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Unset links print as "null" in toString.
    if (o == null) {
      return "null";
    }
    // For a single-line link string, no newline is present, so the value comes back unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
