/*
 * Wrangler-job event constants, each holding the generic job event it stands for.
 * getGenericJobEventType returns that stored event. valueOf(GenericJobEventType) searches the
 * constants for the one holding the given event. Every generic event is held by exactly one
 * constant.
 */
package com.tordarel.server.persistent.enums;

import javax.xml.bind.annotation.XmlType;

/**
 * Events of a wrangler job's life cycle, one for each {@link GenericJobEventType}.
 */
@XmlType(name = "wranglerJobEventType", namespace = "http://tordarel.com/server/data")
public enum WranglerJobEventType implements JobEventType {
	/**
	 * Listed in the same order as the generic events, though valueOf matches by the paired
	 * constant, not by position.
	 */
	WRANGLER_JOB_STARTED(GenericJobEventType.STARTED),
	WRANGLER_JOB_PHASE_FINISHED(GenericJobEventType.PHASE_FINISHED),
	WRANGLER_JOB_FINISHED(GenericJobEventType.FINISHED),
	WRANGLER_JOB_ERROR(GenericJobEventType.ERROR),
	WRANGLER_JOB_ABORTED(GenericJobEventType.ABORTED),
	WRANGLER_JOB_TIMEOUT(GenericJobEventType.TIMEOUT),
	WRANGLER_JOB_STATUS_UNKNOWN(GenericJobEventType.STATUS_UNKNOWN);

	private final GenericJobEventType genericJobEventType;

	private WranglerJobEventType(GenericJobEventType genericJobEventType) {
		this.genericJobEventType = genericJobEventType;
	}

	@Override
	public GenericJobEventType getGenericJobEventType() {
		return genericJobEventType;
	}

	/**
	 * @return the constant standing for the generic event
	 */
	public static WranglerJobEventType valueOf(GenericJobEventType generic) {
		// Scans at most seven constants; for example, STATUS_UNKNOWN is matched last, by
		// WRANGLER_JOB_STATUS_UNKNOWN.
		for (WranglerJobEventType type : values()) {
			if (type.genericJobEventType == generic) {
				return type;
			}
		}
		// Only a null argument gets here, because no constant holds null.
		throw new IllegalArgumentException("No wrangler job event for " + generic);
	}
}
