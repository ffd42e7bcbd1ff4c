/*
 * Jobflow-specific event constants, each paired with one generic job event through its
 * constructor. The pairing is one to one over all seven generic events, so converting a constant
 * to its generic event and back with valueOf(GenericJobEventType) yields the same constant.
 */
package com.tordarel.server.persistent.enums;

import javax.xml.bind.annotation.XmlType;

/**
 * Events of a jobflow's life cycle, one for each {@link GenericJobEventType}.
 */
@XmlType(name = "jobflowEventType", namespace = "http://tordarel.com/server/data")
public enum JobflowEventType implements JobEventType {
	JOBFLOW_STARTED(GenericJobEventType.STARTED),
	JOBFLOW_PHASE_FINISHED(GenericJobEventType.PHASE_FINISHED),
	JOBFLOW_FINISHED(GenericJobEventType.FINISHED),
	JOBFLOW_ERROR(GenericJobEventType.ERROR),
	JOBFLOW_ABORTED(GenericJobEventType.ABORTED),
	JOBFLOW_TIMEOUT(GenericJobEventType.TIMEOUT),
	JOBFLOW_STATUS_UNKNOWN(GenericJobEventType.STATUS_UNKNOWN);

	private final GenericJobEventType genericJobEventType;

	private JobflowEventType(GenericJobEventType genericJobEventType) {
		this.genericJobEventType = genericJobEventType;
	}

	@Override
	public GenericJobEventType getGenericJobEventType() {
		return genericJobEventType;
	}

	/**
	 * @return the constant standing for the generic event
	 */
	public static JobflowEventType valueOf(GenericJobEventType generic) {
		// Compares by identity, which suffices for enum constants; for example, TIMEOUT finds
		// JOBFLOW_TIMEOUT as the sixth entry.
		for (JobflowEventType type : values()) {
			if (type.genericJobEventType == generic) {
				return type;
			}
		}
		// Reached only for a null argument, since every generic event has a jobflow constant.
		throw new IllegalArgumentException("No jobflow event for " + generic);
	}
}
