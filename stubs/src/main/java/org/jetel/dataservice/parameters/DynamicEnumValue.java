// Stand-in for the ETL engine's value of a data service enumeration parameter whose values are computed: value and label.
package org.jetel.dataservice.parameters;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DynamicEnumValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;
	private final String label;

	@JsonCreator
	public DynamicEnumValue(@JsonProperty("value") String value, @JsonProperty("label") String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	/** The label, or the value when there is no label. */
	public String getLabel() {
		return label == null || label.isEmpty() ? value : label;
	}
}
