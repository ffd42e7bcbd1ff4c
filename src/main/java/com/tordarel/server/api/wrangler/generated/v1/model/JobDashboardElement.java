/*
 * Describes one row of a jobs dashboard as a JSON body. It holds identity fields (@self, @type,
 * workspaceId, jobId, name), a source and a target that share the JobDashboardElementSourceTarget
 * shape, and the JobRun kept as lastRun. Each property has a getter, a setter and a fluent method
 * that returns this, so a row can be filled in a single chain. Nested objects are stored by
 * reference, so changing a source object after attaching it also changes this row. equals,
 * hashCode and toString each walk all eight fields and recurse into the nested objects.
 */
package com.tordarel.server.api.wrangler.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import javax.validation.Valid;

/**
 * Job on the jobs dashboard
 */
@Schema(name = "JobDashboardElement", description = "Job on the jobs dashboard")
public class JobDashboardElement {

  private String atSelf;

  private String atType;

  private String workspaceId;

  private String jobId;

  private String name;

  /**
   * Source and target use the same type but are compared in their own positions. If they differ,
   * swapping them yields an element that is not equal to the original.
   */
  private JobDashboardElementSourceTarget source;

  private JobDashboardElementSourceTarget target;

  /**
   * Left null until set; toString prints "null" for it and equals treats two nulls as equal.
   */
  private JobRun lastRun;

  public JobDashboardElement atSelf(String atSelf) {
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

  public JobDashboardElement atType(String atType) {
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

  public JobDashboardElement workspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
    return this;
  }

  /**
   * Get workspaceId
   * @return workspaceId
  */
  @Schema(name = "workspaceId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("workspaceId")
  public String getWorkspaceId() {
    return workspaceId;
  }

  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
  }

  public JobDashboardElement jobId(String jobId) {
    this.jobId = jobId;
    return this;
  }

  /**
   * Get jobId
   * @return jobId
  */
  @Schema(name = "jobId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobId")
  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public JobDashboardElement name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
  */
  @Schema(name = "name", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Stores the reference as given, so one source object can be shared by several elements and a
   * change to it shows in all of them.
   */
  public JobDashboardElement source(JobDashboardElementSourceTarget source) {
    this.source = source;
    return this;
  }

  /**
   * Get source
   * @return source
  */
  @Valid 
  @Schema(name = "source", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("source")
  public JobDashboardElementSourceTarget getSource() {
    return source;
  }

  public void setSource(JobDashboardElementSourceTarget source) {
    this.source = source;
  }

  public JobDashboardElement target(JobDashboardElementSourceTarget target) {
    this.target = target;
    return this;
  }

  /**
   * Get target
   * @return target
  */
  @Valid 
  @Schema(name = "target", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("target")
  public JobDashboardElementSourceTarget getTarget() {
    return target;
  }

  public void setTarget(JobDashboardElementSourceTarget target) {
    this.target = target;
  }

  public JobDashboardElement lastRun(JobRun lastRun) {
    this.lastRun = lastRun;
    return this;
  }

  /**
   * Get lastRun
   * @return lastRun
  */
  @Valid 
  @Schema(name = "lastRun", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lastRun")
  public JobRun getLastRun() {
    return lastRun;
  }

  public void setLastRun(JobRun lastRun) {
    this.lastRun = lastRun;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass instead of instanceof, so a subclass instance never equals a plain
    // JobDashboardElement.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    JobDashboardElement jobDashboardElement = (JobDashboardElement) o;
    // Objects.equals is null-safe, so two elements whose eight fields are all null compare equal.
    return Objects.equals(this.atSelf, jobDashboardElement.atSelf) &&
        Objects.equals(this.atType, jobDashboardElement.atType) &&
        Objects.equals(this.workspaceId, jobDashboardElement.workspaceId) &&
        Objects.equals(this.jobId, jobDashboardElement.jobId) &&
        Objects.equals(this.name, jobDashboardElement.name) &&
        Objects.equals(this.source, jobDashboardElement.source) &&
        Objects.equals(this.target, jobDashboardElement.target) &&
        Objects.equals(this.lastRun, jobDashboardElement.lastRun);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields that equals compares. Because the fields are mutable, changing
    // one after the element is placed in a HashSet or used as a HashMap key changes its hash, and
    // the element can no longer be found there.
    return Objects.hash(atSelf, atType, workspaceId, jobId, name, source, target, lastRun);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class JobDashboardElement {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    workspaceId: ").append(toIndentedString(workspaceId)).append("\n");
    sb.append("    jobId: ").append(toIndentedString(jobId)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    // Nested objects print their own multi-line toString; toIndentedString pushes their inner
    // lines four spaces deeper so they nest under "source:".
    sb.append("    source: ").append(toIndentedString(source)).append("\n");
    sb.append("    target: ").append(toIndentedString(target)).append("\n");
    sb.append("    lastRun: ").append(toIndentedString(lastRun)).append("\n");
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
    // Only the lines after the first are indented. For example, "x\ny" becomes "x\n    y".
    return o.toString().replace("\n", "\n    ");
  }
}
