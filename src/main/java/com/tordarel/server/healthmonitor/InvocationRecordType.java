package com.tordarel.server.healthmonitor;

/**
 * Kinds of triggers whose invocations the {@link HealthMonitor} evaluates: data service calls
 * (HTTP invocation records) and the tasks of schedules and event listeners (task logs).
 */
public enum InvocationRecordType {

	/**
	 * Declaration order sets TriggerKey sort order: data services, then schedules, then listeners.
	 */
	DATA_SERVICE,
	SCHEDULE,
	LISTENER;

}
