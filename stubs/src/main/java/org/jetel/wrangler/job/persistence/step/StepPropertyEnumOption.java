/*
 * Stand-in for the ETL engine's StepPropertyEnumOption: one allowed value of an enumeration
 * property of a wrangler step, with its label.
 */
package org.jetel.wrangler.job.persistence.step;

public class StepPropertyEnumOption {

	private final String value;
	private final String label;

	public StepPropertyEnumOption(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}
