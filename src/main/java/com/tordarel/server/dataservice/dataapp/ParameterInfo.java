package com.tordarel.server.dataservice.dataapp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A form field of a data application: one request parameter of its job with its label, type,
 * where it is sent (query, body ...), default value, placeholder, validation rules and further
 * type-specific properties (options of enumerations, sensitive and multiline flags of strings).
 */
public class ParameterInfo {

	private String label;
	private String description;
	private String type;
	private String location;
	private String placeholder;
	private String defaultValue;
	/**
	 * Rules can be replaced through the setter, while props is final and changes only through
	 * addProp or the returned map. Both maps keep insertion order.
	 */
	private Map<String, Object> rules = new LinkedHashMap<>();
	private final Map<String, Object> props = new LinkedHashMap<>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public void setPlaceholder(String placeholder) {
		this.placeholder = placeholder;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Map<String, Object> getRules() {
		return rules;
	}

	public void setRules(Map<String, Object> rules) {
		this.rules = rules;
	}

	/** Sets a type-specific property; a later value of the same key replaces the earlier one. */
	public void addProp(String key, Object value) {
		props.put(key, value);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Object> getProps() {
		return props;
	}
}
