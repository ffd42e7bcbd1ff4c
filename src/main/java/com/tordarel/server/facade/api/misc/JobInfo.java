/*
 * Records one job run in final fields that a single constructor call sets, taking times as epoch
 * milliseconds. The constructor wraps those times in Date objects, and start and finish stay null
 * when the caller passes null. getDuration works out elapsed time from these dates, reading the
 * current clock while the job has no finish time.
 */
package com.tordarel.server.facade.api.misc;

import com.tordarel.server.persistent.RunRecord;

import java.io.Serializable;
import java.util.Date;

import org.jetel.graph.JobType;
import org.jetel.graph.Result;

/**
 * Snapshot of a running (or just finished) job, as the monitoring pages list it. The times are
 * given in milliseconds since the epoch; start and finish are null until known.
 */
public class JobInfo implements Serializable {

	private static final long serialVersionUID = -2715322498137652047L;

	private final Result status;
	private final String nodeId;
	private final JobType jobType;
	private final RunRecord.ExecutionType executionType;
	private final String executionGroup;
	private final long runId;
	private final String sandboxCode;
	private final String jobFile;
	private final Date submitted;
	private final Date started;
	private final Date finished;
	private final Long userId;
	private final String userName;
	private final Long parentRunId;

	public JobInfo(Result status, String nodeId, JobType jobType, RunRecord.ExecutionType executionType, String executionGroup, long runId,
			String sandboxCode, String jobFile, long submitted, Long started, Long finished, Long userId, String userName, Long parentRunId) {
		this.status = status;
		this.nodeId = nodeId;
		this.jobType = jobType;
		this.executionType = executionType;
		this.executionGroup = executionGroup;
		this.runId = runId;
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
		// submitted is a primitive long, so it always has a date. started and finished remain null
		// when passed as null, and getDuration depends on this.
		this.submitted = new Date(submitted);
		this.started = started == null ? null : new Date(started);
		this.finished = finished == null ? null : new Date(finished);
		this.userId = userId;
		this.userName = userName;
		this.parentRunId = parentRunId;
	}

	public Result getStatus() {
		return status;
	}

	public String getNodeId() {
		return nodeId;
	}

	public JobType getJobType() {
		return jobType;
	}

	public RunRecord.ExecutionType getExecutionType() {
		return executionType;
	}

	public String getExecutionGroup() {
		return executionGroup;
	}

	public long getRunId() {
		return runId;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}

	public Date getSubmitted() {
		return submitted;
	}

	public Date getStarted() {
		return started;
	}

	public Date getFinished() {
		return finished;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public Long getParentRunId() {
		return parentRunId;
	}

	/**
	 * @return how long the job runs (or ran) in milliseconds, 0 before it started
	 */
	public long getDuration() {
		if (started == null) {
			return 0;
		}
		// Example: a start of 1000 and a finish of 4500 give 3500. With no finish and the clock at
		// 2000, the result is 1000, so the value for an unfinished job grows from call to call.
		return (finished != null ? finished.getTime() : System.currentTimeMillis()) - started.getTime();
	}

	@Override
	public String toString() {
		return "JobInfo#" + runId + "#" + status + "#" + sandboxCode + ":" + jobFile;
	}
}
