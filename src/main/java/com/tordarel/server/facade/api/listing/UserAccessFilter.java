package com.tordarel.server.facade.api.listing;

import java.io.Serializable;

/**
 * Which jobs of the node monitor a user may see: of a node (run), a sandbox, a job file, an execution group; null fields do not restrict.
 */
public class UserAccessFilter implements Serializable {

	/**
	 * Unlike the other filters, this class is neither Cloneable nor CopySupport, so a copy has to
	 * be made field by field with the setters.
	 */
	private static final long serialVersionUID = 1L;

	private String nodeId;
	/**
	 * A Long, not a long, so that null can leave the run open.
	 */
	private Long nodeRunId;
	private String sandboxCode;
	private String jobFile;
	private String executionGroup;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Long getNodeRunId() {
		return nodeRunId;
	}

	public void setNodeRunId(Long nodeRunId) {
		this.nodeRunId = nodeRunId;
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
		return "UserAccessFilter[" + "nodeId=" + nodeId + ", " + "nodeRunId=" + nodeRunId + ", " + "sandboxCode=" + sandboxCode + ", " + "jobFile=" + jobFile + ", " + "executionGroup=" + executionGroup + "]";
	}
}
