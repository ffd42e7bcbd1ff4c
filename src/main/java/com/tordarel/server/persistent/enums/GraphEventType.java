/*
 * Graph-specific event constants, each tied in its constructor to one generic job event.
 * getGenericJobEventType maps forward and valueOf(GenericJobEventType) maps back. Each generic
 * event has exactly one constant here, so the two mappings are inverse.
 */
package com.tordarel.server.persistent.enums;

import javax.xml.bind.annotation.XmlType;

/**
 * Events of a graph's life cycle, one for each {@link GenericJobEventType}.
 */
@XmlType(name = "graphEventType", namespace = "http://tordarel.com/server/data")
public enum GraphEventType implements JobEventType {
	GRAPH_STARTED(GenericJobEventType.STARTED),
	GRAPH_PHASE_FINISHED(GenericJobEventType.PHASE_FINISHED),
	GRAPH_FINISHED(GenericJobEventType.FINISHED),
	GRAPH_ERROR(GenericJobEventType.ERROR),
	GRAPH_ABORTED(GenericJobEventType.ABORTED),
	GRAPH_TIMEOUT(GenericJobEventType.TIMEOUT),
	GRAPH_STATUS_UNKNOWN(GenericJobEventType.STATUS_UNKNOWN);

	private final GenericJobEventType genericJobEventType;

	private GraphEventType(GenericJobEventType genericJobEventType) {
		this.genericJobEventType = genericJobEventType;
	}

	@Override
	public GenericJobEventType getGenericJobEventType() {
		return genericJobEventType;
	}

	/**
	 * @return the constant standing for the generic event
	 */
	public static GraphEventType valueOf(GenericJobEventType generic) {
		// Linear scan over the seven constants; for example, ERROR reaches GRAPH_ERROR on the
		// fourth check. A null argument matches none and reaches the exception below.
		for (GraphEventType type : values()) {
			if (type.genericJobEventType == generic) {
				return type;
			}
		}
		throw new IllegalArgumentException("No graph event for " + generic);
	}
}
