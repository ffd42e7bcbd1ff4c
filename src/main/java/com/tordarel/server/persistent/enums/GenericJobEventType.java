package com.tordarel.server.persistent.enums;

/**
 * Job events independent of the kind of job. The final events are the ones after which the job
 * does not run any more.
 */
public enum GenericJobEventType implements JobEventType {
	STARTED(false),
	PHASE_FINISHED(false),
	FINISHED(true),
	ERROR(true),
	ABORTED(true),
	/**
	 * Not final: the job may still be running after a timeout event.
	 */
	TIMEOUT(false),
	STATUS_UNKNOWN(true);

	private final boolean finalEvent;

	private GenericJobEventType(boolean finalEvent) {
		this.finalEvent = finalEvent;
	}

	/**
	 * @return true for the events that end the job's run
	 */
	public boolean isFinalEvent() {
		return finalEvent;
	}

	@Override
	public GenericJobEventType getGenericJobEventType() {
		return this;
	}
}
