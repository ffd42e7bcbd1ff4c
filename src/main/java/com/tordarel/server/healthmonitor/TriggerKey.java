package com.tordarel.server.healthmonitor;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

/**
 * Identifies a trigger watched by the {@link HealthMonitor}: the kind of trigger and the id of the
 * data service, schedule or event listener. Keys are immutable, compare by value and are sent
 * between cluster nodes.
 */
public final class TriggerKey implements Serializable, Comparable<TriggerKey> {

	private static final long serialVersionUID = 1L;

	/**
	 * Sorts by type in enum declaration order, then by ascending job id; DATA_SERVICE#9 sorts
	 * before SCHEDULE#1.
	 */
	private static final Comparator<TriggerKey> ORDER = Comparator
			.comparing(TriggerKey::getType)
			.thenComparingLong(TriggerKey::getJobId);

	private final InvocationRecordType type;
	private final long jobId;

	public TriggerKey(InvocationRecordType type, long jobId) {
		// A null type is rejected here, so equals, hashCode and compareTo never meet a null type.
		this.type = Objects.requireNonNull(type, "type");
		this.jobId = jobId;
	}

	public static TriggerKey createDataService(long dataServiceJobId) {
		return new TriggerKey(InvocationRecordType.DATA_SERVICE, dataServiceJobId);
	}

	public static TriggerKey createSchedule(long scheduleId) {
		return new TriggerKey(InvocationRecordType.SCHEDULE, scheduleId);
	}

	public static TriggerKey createListener(long eventListenerId) {
		return new TriggerKey(InvocationRecordType.LISTENER, eventListenerId);
	}

	public InvocationRecordType getType() {
		return type;
	}

	/**
	 * @return id of the data service job, schedule or event listener
	 */
	public long getJobId() {
		return jobId;
	}

	public boolean isDataService() {
		return type == InvocationRecordType.DATA_SERVICE;
	}

	public boolean isSchedule() {
		return type == InvocationRecordType.SCHEDULE;
	}

	public boolean isListener() {
		return type == InvocationRecordType.LISTENER;
	}

	@Override
	public int compareTo(TriggerKey other) {
		return ORDER.compare(this, other);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals and compareTo, so hashed and sorted collections agree
		// on which keys are equal.
		return Objects.hash(type, jobId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TriggerKey)) {
			return false;
		}
		TriggerKey other = (TriggerKey) obj;
		return type == other.type && jobId == other.jobId;
	}

	@Override
	public String toString() {
		// Gives text such as SCHEDULE#42.
		return type + "#" + jobId;
	}

}
