package com.tordarel.server.persistent;

import com.tordarel.server.healthmonitor.TriggerKey;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

/**
 * Read-only view of one task log as the health monitor evaluates it: the task log with the time of
 * its latest event. Built by a JPQL constructor expression (see TaskLogDao), not an entity.
 */
public class TaskLogUnique implements InvocationRecord, Serializable {

	private static final long serialVersionUID = 5176305186212862367L;

	private final long id;
	private final Long taskId;
	private final TaskLog.Status status;
	private final Instant created;
	private final Instant finished;
	private final Instant taskLogEventCreated;
	private final Long runId;
	/**
	 * Not final: the trigger key and the failure flag are set after the query builds the object.
	 */
	private TriggerKey triggerKey;
	private boolean failure;

	/**
	 * The parameter order must match the JPQL constructor expression. runId comes before
	 * taskLogEventCreated, unlike the field order.
	 */
	public TaskLogUnique(long id, Long taskId, TaskLog.Status status, Date created, Date finished, Long runId, Date taskLogEventCreated) {
		this.runId = runId;
		this.id = id;
		this.taskId = taskId;
		this.status = status;
		// Null dates stay null instead of failing the conversion.
		this.created = created == null ? null : created.toInstant();
		this.finished = finished == null ? null : finished.toInstant();
		this.taskLogEventCreated = taskLogEventCreated == null ? null : taskLogEventCreated.toInstant();
		// ERROR and UNKNOWN start as failures. RUNNING, FINISHED_OK and a null status do not.
		// setFailure can change the flag later.
		this.failure = status == TaskLog.Status.ERROR || status == TaskLog.Status.UNKNOWN;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public Long getRunId() {
		return runId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public TaskLog.Status getStatus() {
		return status;
	}

	@Override
	public Instant getCreated() {
		return created;
	}

	/**
	 * @return the time the task finished, or its creation time while it runs
	 */
	@Override
	public Instant getTimestamp() {
		// Example: created 10:00 and not finished gives 10:00. Finished 10:05 gives 10:05.
		return finished != null ? finished : created;
	}

	/**
	 * @return the time of the latest event aggregated into the task log, null when there is none
	 */
	public Instant getTaskLogEventCreated() {
		return taskLogEventCreated;
	}

	/**
	 * @return task logs belong to schedules and listeners, never to a data service: always null
	 */
	public Long getDataServiceJobId() {
		return null;
	}

	@Override
	public TriggerKey getTriggerKey() {
		return triggerKey;
	}

	@Override
	public void setTriggerKey(TriggerKey triggerKey) {
		this.triggerKey = triggerKey;
	}

	/**
	 * @return task logs have no HTTP status: always 0
	 */
	@Override
	public short getStatusCode() {
		return 0;
	}

	/**
	 * @return task logs have no client address: always null
	 */
	@Override
	public String getIp() {
		return null;
	}

	@Override
	public boolean isFailure() {
		return failure;
	}

	@Override
	public void setFailure(boolean failure) {
		this.failure = failure;
	}

	@Override
	public int hashCode() {
		// Hashes the id only. This stays consistent with equals, since equal objects share their
		// id.
		return Long.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		// The id and the status must both match, so the same log read in two statuses counts as
		// two records. The trigger key and the failure flag are ignored.
		return obj instanceof TaskLogUnique && ((TaskLogUnique) obj).id == id && Objects.equals(((TaskLogUnique) obj).status, status);
	}

	@Override
	public String toString() {
		return "TaskLogUnique#" + id + "#task:" + taskId + "#" + status;
	}
}
