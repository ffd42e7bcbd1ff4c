// Stand-in for the ETL engine's edge debugging modes: which records of an edge are stored for viewing.
package org.jetel.enums;

public enum EdgeDebugMode {
	OFF, DEFAULT, ALL;

	public boolean isDebugEnabled() {
		return this != OFF;
	}
}
