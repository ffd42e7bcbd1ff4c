/*
 * JSON object of two strings, suspend and resume, nested under "@links" in ClusterNode. Both start
 * null and are set through chainable fluent methods or setters, and equals, hashCode and toString
 * compare and print both of them.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Actions of a cluster node
 */
@Schema(name = "ClusterNodeLinks", description = "Actions of a cluster node")
public class ClusterNodeLinks {

  /**
   * Plain nullable String. No format is checked here.
   */
  private String suspend;

  private String resume;

  public ClusterNodeLinks suspend(String suspend) {
    this.suspend = suspend;
    return this;
  }

  /**
   * Get suspend
   * @return suspend
  */
  @Schema(name = "suspend", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("suspend")
  public String getSuspend() {
    return suspend;
  }

  public void setSuspend(String suspend) {
    this.suspend = suspend;
  }

  public ClusterNodeLinks resume(String resume) {
    this.resume = resume;
    return this;
  }

  /**
   * Get resume
   * @return resume
  */
  @Schema(name = "resume", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("resume")
  public String getResume() {
    return resume;
  }

  public void setResume(String resume) {
    this.resume = resume;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClusterNodeLinks clusterNodeLinks = (ClusterNodeLinks) o;
    // Both fields must match under Objects.equals, so two link objects with both fields null are
    // equal.
    return Objects.equals(this.suspend, clusterNodeLinks.suspend) &&
        Objects.equals(this.resume, clusterNodeLinks.resume);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, in the same order.
    return Objects.hash(suspend, resume);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ClusterNodeLinks {\n");
    sb.append("    suspend: ").append(toIndentedString(suspend)).append("\n");
    sb.append("    resume: ").append(toIndentedString(resume)).append("\n");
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
    // Strings here normally have no newline, so this usually returns the value unchanged.
    return o.toString().replace("\n", "\n    ");
  }
}
