package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetel.graph.JobType;
import org.jetel.graph.Result;

/**
 * Light read-only view of a run record for the execution tree: identification, status and the
 * job. Read by a native query (result mapping "RunRecordViewMapping", see {@link DateItem}) or made
 * from a run record.
 */
public class RunRecordView implements Serializable {

	private static final long serialVersionUID = -1849123645519384123L;

	/**
	 * These fields are set once in the constructor.
	 */
	private final long id;
	private final Long parentId;
	private final Long rootId;
	private final Result status;
	private final RunRecord.ExecutionType executionType;
	private final JobType jobType;
	private final String nodeId;
	private final String sandboxCode;
	private final String jobFile;
	private final String executionLabel;
	private final String errorMessage;
	/**
	 * The only mutable part: setChildren replaces the list and getChildren hands out the live
	 * list, so callers build the tree in place.
	 */
	private List<RunRecordView> children = new ArrayList<>();

	/**
	 * Constructor of the native query result mapping; enum values come as their names.
	 */
	public RunRecordView(Long id, Long parentId, Long rootId, String status, String executionType, String jobType, String nodeId,
			String sandboxCode, String jobFile, String executionLabel, String errorMessage) {
		// A null id becomes 0. An enum name must match a constant exactly; any other string makes
		// valueOf throw IllegalArgumentException, while null stays null.
		this(id == null ? 0 : id, parentId, rootId, status == null ? null : Result.valueOf(status),
				executionType == null ? null : RunRecord.ExecutionType.valueOf(executionType),
				jobType == null ? null : JobType.valueOf(jobType), nodeId, sandboxCode, jobFile, executionLabel, errorMessage);
	}

	public RunRecordView(long id, Long parentId, Long rootId, Result status, RunRecord.ExecutionType executionType, JobType jobType,
			String nodeId, String sandboxCode, String jobFile, String executionLabel, String errorMessage) {
		this.id = id;
		this.parentId = parentId;
		this.rootId = rootId;
		this.status = status;
		this.executionType = executionType;
		this.jobType = jobType;
		this.nodeId = nodeId;
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
		this.executionLabel = executionLabel;
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the view of the run record
	 */
	public static RunRecordView fromRunRecord(RunRecord runRecord) {
		// runRecord must not be null. The view starts with no children.
		return new RunRecordView(runRecord.getId(), runRecord.getParentRunId(), runRecord.getRootRunId(), runRecord.getStatus(),
				runRecord.getExecutionType(), runRecord.getJobType(), runRecord.getNodeId(), runRecord.getSandboxCode(),
				runRecord.getJobFile(), runRecord.getExecutionLabel(), runRecord.getErrMessage());
	}

	public long getId() {
		return id;
	}

	public Long getParentId() {
		return parentId;
	}

	public Long getRootId() {
		return rootId;
	}

	public Result getStatus() {
		return status;
	}

	public RunRecord.ExecutionType getExecutionType() {
		return executionType;
	}

	public JobType getJobType() {
		return jobType;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}

	public String getExecutionLabel() {
		return executionLabel;
	}

	/**
	 * @return the child runs, as the caller assembled the tree
	 */
	public List<RunRecordView> getChildren() {
		return children;
	}

	public void setChildren(List<RunRecordView> children) {
		this.children = children;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "RunRecordView#" + id + "#" + status;
	}
}
