/*
 * Holds one job run in final fields: its status, node, sandbox, file, owner and parent run, plus
 * submit, start and finish times kept as epoch milliseconds. Getters turn those times into fresh
 * Date objects, and the duration strings are built from them through DateUtils.
 */
package com.tordarel.server.facade.api.misc;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;

@Deprecated
public class RunningJobInfo implements Serializable {
	private static final long serialVersionUID = -1441963589858446252L;

	protected final Result status;
	protected final String nodeId;

	protected final JobType jobType;
	protected final RunRecord.ExecutionType executionType;
	protected final String executionGroup;
	protected final long runId;
	protected final String sandboxCode;
	protected final String file;
	/**
	 * submitted is always set, while started and finished may be null; a null turns into a null
	 * Date from the matching getter.
	 */
	protected final long submitted;
	protected final Long started;
	protected final Long finished;
	protected final Long userId;
	protected final String userName;
	protected final Long parentRunId;

	public RunningJobInfo(Result status, String nodeId, JobType jobType, RunRecord.ExecutionType executionType,
			String executionGroup, long runId, String sandboxCode,
			String file, long submitted, Long started, Long finished, Long userId, String userName, Long parentRunId) {
		this.status = status;
		this.nodeId = nodeId;
		this.jobType = jobType;
		this.executionType = executionType;
		this.executionGroup = executionGroup;
		this.runId = runId;
		this.sandboxCode = sandboxCode;
		this.file = file;
		this.submitted = submitted;
		this.started = started;
		this.finished = finished;
		this.userId = userId;
		this.userName = userName;
		this.parentRunId = parentRunId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public JobType getJobType() {
		return jobType;
	}

	public long getRunId() {
		return runId;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getFile() {
		return file;
	}

	/**
	 * Builds a new Date on every call, so callers cannot change the stored time through the
	 * returned object.
	 */
	public Date getSubmitted() {
		return new Date(submitted);
	}

	public Date getStarted() {
		return started != null ? new Date(started) : null;
	}

	public Date getFinished() {
		return finished != null ? new Date(finished) : null;
	}

	public String getDurationString() {
		return DateUtils.getDurationString(this.getStarted(), this.getFinished());
	}

	/**
	 * Queue time ends at the start if there is one, else at the finish for a run that ended
	 * without starting, else at now. For example, submitted 1000, started null and finished 4000
	 * measures 3000 ms, while a run still waiting gives a value that grows on each call.
	 */
	public String getEnqueuedTimeString() {
		if (started != null) {
			return DateUtils.getDurationString(this.getSubmitted(),this.getStarted());
		} else if (finished != null) {
			return DateUtils.getDurationString(this.getSubmitted(),this.getFinished());
		} else {
			return DateUtils.getDurationString(this.getSubmitted(),new Date());
		}
	}

	public RunRecord.ExecutionType getExecutionType() {
		return executionType;
	}

	public String getExecutionGroup() {
		return executionGroup;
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

	public Result getStatus() {
		return status;
	}

    @Override
    public String toString() {
        // Reflection lists every field, including null times, so no hand-written field list has to
        // be kept in step with the class.
        return ToStringBuilder.reflectionToString(this);
    }
}
