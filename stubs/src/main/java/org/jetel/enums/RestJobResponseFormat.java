// Stand-in for the ETL engine's response formats of a data service (REST) job.
package org.jetel.enums;

public enum RestJobResponseFormat {
	JSON, XML, CSV, FILE, CUSTOM;

	/** Reads the output format of a data service job; empty or unknown values fall back to JSON. */
	public static RestJobResponseFormat fromString(String value) {
		if (value == null || value.trim().isEmpty()) {
			return JSON;
		}
		for (RestJobResponseFormat format : values()) {
			if (format.name().equalsIgnoreCase(value.trim())) {
				return format;
			}
		}
		return JSON;
	}
}
