/*
 * Stand-in for the shared commons library's LabeledString: a value with an optional label shown
 * in place of it.
 */
package com.tordarel.commons.parameter;

import java.io.Serializable;
import java.util.Objects;

public class LabeledString implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;
	private final String label;

	public LabeledString(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public boolean hasLabel() {
		return label != null && !label.isEmpty();
	}

	/** @return the label, or the value when there is no label (never null) */
	public String getLabelOrValue() {
		if (hasLabel()) {
			return label;
		}
		return value != null ? value : "";
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LabeledString)) {
			return false;
		}
		LabeledString o = (LabeledString) obj;
		return Objects.equals(value, o.value) && Objects.equals(label, o.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, label);
	}

	@Override
	public String toString() {
		return getLabelOrValue();
	}
}
