// Stand-in for the ETL engine's kinds of edges, by how records are passed between their components.
package org.jetel.graph;

public enum EdgeTypeEnum {
	DIRECT, DIRECT_FAST_PROPAGATE, BUFFERED, PHASE_CONNECTION, L_REMOTE, R_REMOTE;

	/** The type of the edge attribute "edgeType"; DIRECT when absent or unknown. */
	public static EdgeTypeEnum fromString(String value) {
		if (value != null) {
			for (EdgeTypeEnum type : values()) {
				if (type.name().equalsIgnoreCase(value.trim())) {
					return type;
				}
			}
		}
		return DIRECT;
	}
}
