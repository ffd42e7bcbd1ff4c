/*
 * Immutable description of one operation parameter: its name, whether it is required, an optional
 * default that is null when there is none, and a message key for its description, all read by the
 * help listing.
 */
package com.tordarel.server.api.simplehttp;

public class OperationParameter {
	
	private String name;
	private boolean required;
	private String defaultValue;
	private String descriptionKey;
	
	public OperationParameter(String name, boolean required, String defaultValue, String descriptionKey) {
		super();
		this.name = name;
		this.required = required;
		this.defaultValue = defaultValue;
		this.descriptionKey = descriptionKey;
	}
	
	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getDescriptionKey() {
		return descriptionKey;
	}
	
	public String toString() {
		return "Parameter#" + this.name;
	}

}
