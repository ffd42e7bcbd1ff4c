/*
 * Holds the values used to order queued jobs, all fixed at construction: the run id, the submit
 * time as a long, the sub-job flag, the parent run id, whether the entry is top level, and an
 * optional source order index. Equality and hash code cover all six fields.
 */
package com.tordarel.server.job.queue;

import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;

import java.util.Objects;

import org.jetel.util.EqualsUtil;

/**
 * Immutable data being used for job queue comparison
 */
class QueueEntry {
	
	private final long runId;
	private final long submitTime;
	private final Integer sourceOrderIndex;
	private final boolean subJob;
	private final boolean topLevel;
	private final Long parentRunId;
	
	/**
	 * Only this constructor supplies a source order index, taken from the execution command.
	 * Entries built from a bare RunRecord get none.
	 */
	public QueueEntry(IRuntimeEnvironment runtimeEnvironment) {
		this(runtimeEnvironment.getRunRecord(), runtimeEnvironment.getJobExecutionCommand().getSourceOrderIndex());
	}
	
	public QueueEntry(RunRecord runRecord) {
		this(runRecord, null);
	}
	
	private QueueEntry(RunRecord runRecord, Integer sourceOrderIndex) {
		this.runId = runRecord.getId();
		this.submitTime = runRecord.getSubmitTime().getTime();
		this.sourceOrderIndex = sourceOrderIndex;
		this.subJob = runRecord.getJobType().isSubJob();
		// Derived from the parent id, so an entry is top level exactly when its parent run id is
		// null.
		this.topLevel = runRecord.getParentRunId() == null;
		this.parentRunId = runRecord.getParentRunId();
	}

	public long getRunId() {
		return runId;
	}

	public long getSubmitTime() {
		return submitTime;
	}

	public Integer getSourceOrderIndex() {
		return sourceOrderIndex;
	}
	
	/**
	 * A null or negative index counts as absent, so -1 gives false and 0 gives true.
	 */
	public boolean hasSourceOrderIndex() {
		return !(sourceOrderIndex == null || sourceOrderIndex < 0);
	}

	public boolean isSubJob() {
		return subJob;
	}

	public boolean isTopLevel() {
		return topLevel;
	}

	public Long getParentRunId() {
		return parentRunId;
	}
	
	@Override
	public String toString() {
		// Prints only the run id, so an entry with id 42 prints as "42".
		return Long.toString(runId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof QueueEntry)) return false;
		QueueEntry other = (QueueEntry) obj;
		
		return EqualsUtil.areEqual(this.runId, other.runId)
				&& EqualsUtil.areEqual(this.submitTime, other.submitTime)
				&& EqualsUtil.areEqual(this.sourceOrderIndex, other.sourceOrderIndex)
				&& EqualsUtil.areEqual(this.subJob, other.subJob)
				&& EqualsUtil.areEqual(this.topLevel, other.topLevel)
				&& EqualsUtil.areEqual(this.parentRunId, other.parentRunId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(runId, submitTime, sourceOrderIndex, subJob, topLevel, parentRunId);
	}

}
