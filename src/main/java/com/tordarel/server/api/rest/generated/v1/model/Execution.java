/*
 * Describes one job execution for the REST API: which job file ran in which sandbox, who ran it
 * and on which node, its type and status, its submit, start and stop times, its duration as a
 * number and as text, its input parameters and any job error. root and parent hold whole Execution
 * objects, so one execution can carry nested copies of related runs. Every property is optional,
 * and the class computes nothing from the others. The fluent methods and setters write the same
 * fields, and equals, hashCode and toString cover all 23 fields, descending into root and parent.
 */
package com.tordarel.server.api.rest.generated.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Job execution
 */
@Schema(name = "Execution", description = "Job execution")
public class Execution {

  private String atSelf;

  private String atType;

  private ExecutionLinks atLinks;

  /**
   * Boxed Long, so an unset run id stays null rather than defaulting to 0.
   */
  private Long runId;

  private String sandboxCode;

  private String jobFile;

  private JobType jobType;

  private String username;

  private String nodeId;

  /**
   * Boxed, so null (not set) stays distinct from false.
   */
  private Boolean runOnWorker;

  private String executionGroup;

  private String executionLabel;

  private ExecutionType executionType;

  /**
   * A full Execution rather than an id: equals, hashCode and toString on this object also walk the
   * root's own fields, including its root and parent.
   */
  private Execution root;

  /**
   * These methods recurse through root and parent, so each chain of such links has to end in null
   * for them to finish.
   */
  private Execution parent;

  private ExecutionStatus status;

  /**
   * OffsetDateTime.equals compares both local time and offset, so the same instant stored as
   * 10:00Z in one execution and 12:00+02:00 in another makes them unequal.
   */
  private OffsetDateTime submitTime;

  private OffsetDateTime startTime;

  private OffsetDateTime stopTime;

  /**
   * Set on its own; nothing here derives it from startTime and stopTime, so the three agree only
   * if the caller fills them consistently.
   */
  private Long duration;

  /**
   * A separate text form of the duration; setting duration does not update it, and the reverse
   * holds too.
   */
  private String durationString;

  @Valid
  private Map<String, String> inputParameters;

  private JobError jobError;

  /**
   * Fluent twin of setAtSelf: the same assignment, but it returns this so several properties can
   * be set in one expression.
   */
  public Execution atSelf(String atSelf) {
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

  public Execution atType(String atType) {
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

  /**
   * The other fluent methods below follow the same pattern, each writing one field and returning
   * this.
   */
  public Execution atLinks(ExecutionLinks atLinks) {
    this.atLinks = atLinks;
    return this;
  }

  /**
   * Get atLinks
   * @return atLinks
  */
  @Valid 
  @Schema(name = "@links", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("@links")
  public ExecutionLinks getAtLinks() {
    return atLinks;
  }

  public void setAtLinks(ExecutionLinks atLinks) {
    this.atLinks = atLinks;
  }

  public Execution runId(Long runId) {
    this.runId = runId;
    return this;
  }

  /**
   * Get runId
   * @return runId
  */
  @Schema(name = "runId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("runId")
  public Long getRunId() {
    return runId;
  }

  public void setRunId(Long runId) {
    this.runId = runId;
  }

  public Execution sandboxCode(String sandboxCode) {
    this.sandboxCode = sandboxCode;
    return this;
  }

  /**
   * Get sandboxCode
   * @return sandboxCode
  */
  @Schema(name = "sandboxCode", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sandboxCode")
  public String getSandboxCode() {
    return sandboxCode;
  }

  public void setSandboxCode(String sandboxCode) {
    this.sandboxCode = sandboxCode;
  }

  public Execution jobFile(String jobFile) {
    this.jobFile = jobFile;
    return this;
  }

  /**
   * Get jobFile
   * @return jobFile
  */
  @Schema(name = "jobFile", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobFile")
  public String getJobFile() {
    return jobFile;
  }

  public void setJobFile(String jobFile) {
    this.jobFile = jobFile;
  }

  public Execution jobType(JobType jobType) {
    this.jobType = jobType;
    return this;
  }

  /**
   * Get jobType
   * @return jobType
  */
  @Valid 
  @Schema(name = "jobType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobType")
  public JobType getJobType() {
    return jobType;
  }

  public void setJobType(JobType jobType) {
    this.jobType = jobType;
  }

  public Execution username(String username) {
    this.username = username;
    return this;
  }

  /**
   * Get username
   * @return username
  */
  @Schema(name = "username", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public Execution nodeId(String nodeId) {
    this.nodeId = nodeId;
    return this;
  }

  /**
   * Get nodeId
   * @return nodeId
  */
  @Schema(name = "nodeId", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("nodeId")
  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public Execution runOnWorker(Boolean runOnWorker) {
    this.runOnWorker = runOnWorker;
    return this;
  }

  /**
   * Get runOnWorker
   * @return runOnWorker
  */
  @Schema(name = "runOnWorker", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("runOnWorker")
  public Boolean getRunOnWorker() {
    return runOnWorker;
  }

  public void setRunOnWorker(Boolean runOnWorker) {
    this.runOnWorker = runOnWorker;
  }

  public Execution executionGroup(String executionGroup) {
    this.executionGroup = executionGroup;
    return this;
  }

  /**
   * Get executionGroup
   * @return executionGroup
  */
  @Schema(name = "executionGroup", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("executionGroup")
  public String getExecutionGroup() {
    return executionGroup;
  }

  public void setExecutionGroup(String executionGroup) {
    this.executionGroup = executionGroup;
  }

  public Execution executionLabel(String executionLabel) {
    this.executionLabel = executionLabel;
    return this;
  }

  /**
   * Get executionLabel
   * @return executionLabel
  */
  @Schema(name = "executionLabel", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("executionLabel")
  public String getExecutionLabel() {
    return executionLabel;
  }

  public void setExecutionLabel(String executionLabel) {
    this.executionLabel = executionLabel;
  }

  public Execution executionType(ExecutionType executionType) {
    this.executionType = executionType;
    return this;
  }

  /**
   * Get executionType
   * @return executionType
  */
  @Valid 
  @Schema(name = "executionType", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("executionType")
  public ExecutionType getExecutionType() {
    return executionType;
  }

  public void setExecutionType(ExecutionType executionType) {
    this.executionType = executionType;
  }

  /**
   * Stores the reference as given, without copying, so later changes to that execution show up
   * through getRoot and in equals and hashCode.
   */
  public Execution root(Execution root) {
    this.root = root;
    return this;
  }

  /**
   * Get root
   * @return root
  */
  @Valid 
  @Schema(name = "root", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("root")
  public Execution getRoot() {
    return root;
  }

  public void setRoot(Execution root) {
    this.root = root;
  }

  public Execution parent(Execution parent) {
    this.parent = parent;
    return this;
  }

  /**
   * Get parent
   * @return parent
  */
  @Valid 
  @Schema(name = "parent", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("parent")
  public Execution getParent() {
    return parent;
  }

  public void setParent(Execution parent) {
    this.parent = parent;
  }

  /**
   * Replaces the status outright; no check is made against the current status or the timestamps.
   */
  public Execution status(ExecutionStatus status) {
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

  public Execution submitTime(OffsetDateTime submitTime) {
    this.submitTime = submitTime;
    return this;
  }

  /**
   * Get submitTime
   * @return submitTime
  */
  @Schema(name = "submitTime", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("submitTime")
  public OffsetDateTime getSubmitTime() {
    return submitTime;
  }

  public void setSubmitTime(OffsetDateTime submitTime) {
    this.submitTime = submitTime;
  }

  public Execution startTime(OffsetDateTime startTime) {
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

  public Execution stopTime(OffsetDateTime stopTime) {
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

  public Execution duration(Long duration) {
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

  public Execution durationString(String durationString) {
    this.durationString = durationString;
    return this;
  }

  /**
   * Get durationString
   * @return durationString
  */
  @Schema(name = "durationString", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("durationString")
  public String getDurationString() {
    return durationString;
  }

  public void setDurationString(String durationString) {
    this.durationString = durationString;
  }

  /**
   * Keeps the caller's map itself, so putInputParametersItem later writes into that same map.
   */
  public Execution inputParameters(Map<String, String> inputParameters) {
    this.inputParameters = inputParameters;
    return this;
  }

  public Execution putInputParametersItem(String key, String inputParametersItem) {
    // Creates a HashMap on the first put; a repeated key replaces its value, for example putting
    // ("env","a") then ("env","b") leaves one entry, env=b.
    if (this.inputParameters == null) {
      this.inputParameters = new HashMap<>();
    }
    this.inputParameters.put(key, inputParametersItem);
    return this;
  }

  /**
   * Get inputParameters
   * @return inputParameters
  */
  @Valid 
  @Schema(name = "inputParameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("inputParameters")
  public Map<String, String> getInputParameters() {
    return inputParameters;
  }

  public void setInputParameters(Map<String, String> inputParameters) {
    this.inputParameters = inputParameters;
  }

  public Execution jobError(JobError jobError) {
    this.jobError = jobError;
    return this;
  }

  /**
   * Get jobError
   * @return jobError
  */
  @Valid 
  @Schema(name = "jobError", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("jobError")
  public JobError getJobError() {
    return jobError;
  }

  public void setJobError(JobError jobError) {
    this.jobError = jobError;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass restricts equality to exactly Execution, so a subclass instance is never equal even
    // with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Execution execution = (Execution) o;
    // For root and parent this calls Execution.equals again, and for inputParameters Map.equals,
    // which ignores entry order.
    return Objects.equals(this.atSelf, execution.atSelf) &&
        Objects.equals(this.atType, execution.atType) &&
        Objects.equals(this.atLinks, execution.atLinks) &&
        Objects.equals(this.runId, execution.runId) &&
        Objects.equals(this.sandboxCode, execution.sandboxCode) &&
        Objects.equals(this.jobFile, execution.jobFile) &&
        Objects.equals(this.jobType, execution.jobType) &&
        Objects.equals(this.username, execution.username) &&
        Objects.equals(this.nodeId, execution.nodeId) &&
        Objects.equals(this.runOnWorker, execution.runOnWorker) &&
        Objects.equals(this.executionGroup, execution.executionGroup) &&
        Objects.equals(this.executionLabel, execution.executionLabel) &&
        Objects.equals(this.executionType, execution.executionType) &&
        Objects.equals(this.root, execution.root) &&
        Objects.equals(this.parent, execution.parent) &&
        Objects.equals(this.status, execution.status) &&
        Objects.equals(this.submitTime, execution.submitTime) &&
        Objects.equals(this.startTime, execution.startTime) &&
        Objects.equals(this.stopTime, execution.stopTime) &&
        Objects.equals(this.duration, execution.duration) &&
        Objects.equals(this.durationString, execution.durationString) &&
        Objects.equals(this.inputParameters, execution.inputParameters) &&
        Objects.equals(this.jobError, execution.jobError);
  }

  @Override
  public int hashCode() {
    // Mirrors equals field for field, so equal executions hash alike; root and parent are hashed
    // recursively through this same method.
    return Objects.hash(atSelf, atType, atLinks, runId, sandboxCode, jobFile, jobType, username, nodeId, runOnWorker, executionGroup, executionLabel, executionType, root, parent, status, submitTime, startTime, stopTime, duration, durationString, inputParameters, jobError);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Execution {\n");
    sb.append("    atSelf: ").append(toIndentedString(atSelf)).append("\n");
    sb.append("    atType: ").append(toIndentedString(atType)).append("\n");
    sb.append("    atLinks: ").append(toIndentedString(atLinks)).append("\n");
    sb.append("    runId: ").append(toIndentedString(runId)).append("\n");
    sb.append("    sandboxCode: ").append(toIndentedString(sandboxCode)).append("\n");
    sb.append("    jobFile: ").append(toIndentedString(jobFile)).append("\n");
    sb.append("    jobType: ").append(toIndentedString(jobType)).append("\n");
    sb.append("    username: ").append(toIndentedString(username)).append("\n");
    sb.append("    nodeId: ").append(toIndentedString(nodeId)).append("\n");
    sb.append("    runOnWorker: ").append(toIndentedString(runOnWorker)).append("\n");
    sb.append("    executionGroup: ").append(toIndentedString(executionGroup)).append("\n");
    sb.append("    executionLabel: ").append(toIndentedString(executionLabel)).append("\n");
    sb.append("    executionType: ").append(toIndentedString(executionType)).append("\n");
    // root and parent print their whole nested blocks, each level shifted four more spaces by
    // toIndentedString.
    sb.append("    root: ").append(toIndentedString(root)).append("\n");
    sb.append("    parent: ").append(toIndentedString(parent)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    submitTime: ").append(toIndentedString(submitTime)).append("\n");
    sb.append("    startTime: ").append(toIndentedString(startTime)).append("\n");
    sb.append("    stopTime: ").append(toIndentedString(stopTime)).append("\n");
    sb.append("    duration: ").append(toIndentedString(duration)).append("\n");
    sb.append("    durationString: ").append(toIndentedString(durationString)).append("\n");
    // The map prints through its own toString on one line; a HashMap created by
    // putInputParametersItem lists its entries in no fixed order.
    sb.append("    inputParameters: ").append(toIndentedString(inputParameters)).append("\n");
    sb.append("    jobError: ").append(toIndentedString(jobError)).append("\n");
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
    // Indents every line after the first; for example a nested "x\ny" becomes "x\n    y", and a
    // null field prints as the text null.
    return o.toString().replace("\n", "\n    ");
  }
}
