// Stand-in for the ETL engine's container types of a metadata field: a single value, a list or a map of values.
package org.jetel.metadata;

public enum DataFieldContainerType {
	SINGLE, LIST, MAP;

	/** Reads the containerType attribute of a field; absent means SINGLE. */
	public static DataFieldContainerType fromString(String value) {
		if (value == null || value.trim().isEmpty()) {
			return SINGLE;
		}
		return valueOf(value.trim().toUpperCase());
	}
}
