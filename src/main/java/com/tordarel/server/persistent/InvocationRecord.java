package com.tordarel.server.persistent;

import com.tordarel.server.healthmonitor.TriggerKey;

import java.time.Instant;

/**
 * One invocation of a trigger (a data service call, a task started by a schedule or listener) as the
 * health monitor evaluates it.
 */
public interface InvocationRecord extends Comparable<InvocationRecord> {

	/**
	 * @return database id of the record
	 */
	long getId();

	/**
	 * @return when the record was created (the invocation started)
	 */
	Instant getCreated();

	/**
	 * @return when the invocation's result is known; the time the health monitor orders and windows
	 *         records by
	 */
	Instant getTimestamp();

	/**
	 * @return the trigger the invocation belongs to
	 */
	TriggerKey getTriggerKey();

	void setTriggerKey(TriggerKey triggerKey);

	/**
	 * @return HTTP status code of a data service invocation; 0 for invocations without one
	 */
	short getStatusCode();

	/**
	 * @return id of the run (execution) the invocation started, null when it started none
	 */
	Long getRunId();

	/**
	 * @return the client address of a data service invocation; null for invocations without one
	 */
	String getIp();

	/**
	 * @return whether the health monitor evaluated the invocation as a failure
	 */
	boolean isFailure();

	void setFailure(boolean failure);

	/**
	 * Orders records by their timestamp, then by id.
	 */
	@Override
	default int compareTo(InvocationRecord other) {
		// Null timestamps sort before all others. Records with the same timestamp fall through to
		// the id.
		int byTime = java.util.Comparator.nullsFirst(java.util.Comparator.<java.time.Instant>naturalOrder()).compare(getTimestamp(), other.getTimestamp());
		// The id breaks ties, e.g. two records at the same instant with ids 5 and 9 sort 5 first.
		// Records compare as 0 only when their timestamps and ids are both equal.
		return byTime != 0 ? byTime : Long.compare(getId(), other.getId());
	}
}
