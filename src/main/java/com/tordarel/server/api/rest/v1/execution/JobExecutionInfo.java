/*
 * Mutable holder for seven values describing a job execution, with one getter and one setter per
 * field and no other logic. No constructor or setter validates anything, so every field stays null
 * until set, and a setter can put null back.
 */
package com.tordarel.server.api.rest.v1.execution;

import com.tordarel.server.api.rest.generated.v1.model.ExecutionStatus;

public class JobExecutionInfo {
    private String sandboxCode;
    private String jobFile;
    /**
     * Holds the generated REST model's ExecutionStatus type, so this holder can carry the status
     * straight into API responses.
     */
    private ExecutionStatus executionStatus;
    /**
     * The execution id is kept as a String, unlike the numeric ids the data-service endpoints use.
     */
    private String executionId;
    private String graphFile;
    private String logFile;
    private String errorMessage;

    public String getSandboxCode() {
        return sandboxCode;
    }
    public String getJobFile() {
        return jobFile;
    }
    public ExecutionStatus getExecutionStatus() {
        return executionStatus;
    }
    public String getExecutionId() {
        return executionId;
    }
    public String getGraphFile() {
        return graphFile;
    }
    public String getLogFile() {
        return logFile;
    }
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * Setters overwrite the stored value directly, and the last call wins.
     */
    public void setSandboxCode(String sandboxCode) {
        this.sandboxCode = sandboxCode;
    }
    public void setJobFile(String jobFile) {
        this.jobFile = jobFile;
    }
    public void setExecutionStatus(ExecutionStatus executionStatus) {
        this.executionStatus = executionStatus;
    }
    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }
    public void setGraphFile(String graphFile) {
        this.graphFile = graphFile;
    }
    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
