package com.tordarel.server.facade.api.commands;

import java.io.Serializable;

/**
 * Selects running jobs (e.g. to kill them): by run id, or by sandbox, job file and execution group; null fields do not restrict.
 */
public class JobFilter implements Serializable {

	/**
	 * Changing this value breaks reading filters serialized with the old one.
	 */
	private static final long serialVersionUID = 1L;

	private Long runId;
	private String sandboxCode;
	private String jobFile;
	private String executionGroup;

	public Long getRunId() {
		return runId;
	}

	public void setRunId(Long runId) {
		this.runId = runId;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public void setSandboxCode(String sandboxCode) {
		this.sandboxCode = sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}

	public void setJobFile(String jobFile) {
		this.jobFile = jobFile;
	}

	public String getExecutionGroup() {
		return executionGroup;
	}

	public void setExecutionGroup(String executionGroup) {
		this.executionGroup = executionGroup;
	}

	@Override
	public String toString() {
		// E.g. "JobFilter[runId=42, sandboxCode=null, jobFile=null, executionGroup=null]".
		return "JobFilter[" + "runId=" + runId + ", " + "sandboxCode=" + sandboxCode + ", " + "jobFile=" + jobFile + ", " + "executionGroup=" + executionGroup + "]";
	}
}
