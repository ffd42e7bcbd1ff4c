package com.tordarel.server.persistent;

import com.tordarel.server.healthmonitor.TriggerKey;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Something that starts jobs and whose health the health monitor watches: schedules, event
 * listeners and data services. Each carries a state, a health configuration and an alert level, and
 * can be a member of monitors (dashboards).
 */
public interface Trigger {

	/**
	 * Health state of a trigger.
	 */
	@XmlType(name = "triggerState", namespace = "http://tordarel.com/server/data")
	@XmlEnum
	public static enum State {
		/** the trigger works, its recent executions are healthy */
		WORKING,
		/** the trigger's recent executions failed beyond the health configuration's limits */
		FAILING
	}

	/**
	 * How serious a failure of the trigger is, in increasing order (compared by ordinal).
	 */
	@XmlType(name = "alertLevel", namespace = "http://tordarel.com/server/data")
	@XmlEnum
	public static enum AlertLevel {
		/**
		 * Order matters: levels are compared by ordinal. Insert a new level at its rank, since
		 * reordering changes every comparison.
		 */
		VERY_LOW, LOW, MEDIUM, HIGH, CRITICAL
	}

	/**
	 * @return a copy of the trigger, see the implementations
	 */
	Trigger createCopy();

	long getId();

	void setId(long id);

	String getName();

	boolean isEnabled();

	TriggerKey getTriggerKey();

	Instant getChangeToFailure();

	void setChangeToFailure(Instant changeToFailure);

	Instant getChangeToSuccess();

	void setChangeToSuccess(Instant changeToSuccess);

	Instant getResetTime();

	void setResetTime(Instant resetTime);

	State getState();

	void setState(State state);

	HealthConfiguration getHealthConfiguration();

	void setHealthConfiguration(HealthConfiguration healthConfiguration);

	long getVersion();

	void setVersion(long version);

	/**
	 * @return true when the executions started by the trigger leave run records (execution history)
	 */
	boolean isTaskInExecutionHistory();

	Set<Monitor> getMonitors();

	/**
	 * @return true when the trigger still works but a change to failure is pending
	 */
	boolean hasWarning();

	/**
	 * @return the sandbox of the job the trigger's task starts, if any
	 */
	Optional<Sandbox> getSandboxOfTask();

	AlertLevel getAlertLevel();

	void setAlertLevel(AlertLevel alertLevel);
}
