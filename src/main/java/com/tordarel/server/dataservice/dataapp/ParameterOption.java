/*
 * A label/value pair offered as a choice for an enumeration parameter, built either from a parsed
 * option or from a raw label and value.
 */
package com.tordarel.server.dataservice.dataapp;

import org.jetel.graph.rest.jaxb.RequestParameterOptions;
import org.jetel.util.string.UnicodeBlanks;

public class ParameterOption {

	private String label;
	
	private String value;
	
	/**
	 * A null option gives an instance whose label and value are both null.
	 */
	public static ParameterOption from(RequestParameterOptions.Option option) {
		if (option != null) {
			return from(option.getLabel(), option.getValue());
		}
		return new ParameterOption();
	}
	
	/**
	 * A blank label falls back to the value, so ("", "CZ") gives label "CZ" and value "CZ".
	 */
	public static ParameterOption from(String label, String value) {
		ParameterOption option = new ParameterOption();
		option.setValue(value);
		if (UnicodeBlanks.isNotBlank(label)) {
			option.setLabel(label);
		} else {
			option.setLabel(value);
		}
		return option;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
}
