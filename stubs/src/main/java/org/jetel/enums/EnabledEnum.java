// Stand-in for the ETL engine's component enablement values as written in a graph's "enabled" attribute.
package org.jetel.enums;

public enum EnabledEnum {
	ENABLED("enabled"), DISABLED("disabled"), PASS_THROUGH("passThrough"), NEVER_RUNNABLE("neverRunnable");

	private final String id;

	EnabledEnum(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public boolean isEnabled() {
		return this == ENABLED;
	}

	/** Reads the attribute value; an absent value or "true" means enabled, "false" disabled. */
	public static EnabledEnum fromString(String value) {
		if (value == null || value.isEmpty() || "true".equalsIgnoreCase(value)) {
			return ENABLED;
		}
		if ("false".equalsIgnoreCase(value)) {
			return DISABLED;
		}
		for (EnabledEnum e : values()) {
			if (e.id.equalsIgnoreCase(value) || e.name().equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown enabled value: " + value);
	}

	@Override
	public String toString() {
		return id;
	}
}
