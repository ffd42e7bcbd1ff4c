/*
 * Stand-in for the ETL engine's StepDescriptorProperty: a property a wrangler step of some type
 * takes (name, kind of value, whether required, default, allowed values).
 */
package org.jetel.wrangler.job.persistence.step;

import java.util.Arrays;
import java.util.List;

public class StepDescriptorProperty {

	/** Kinds of property values. */
	public enum PropertyType {
		/** Free text. */
		STRING,
		/** A whole number. */
		INTEGER,
		/** true or false. */
		BOOLEAN,
		/** One of the enumeration options. */
		ENUM,
		/** The name of one column of the job. */
		COLUMN,
		/** Names of columns of the job, separated by commas. */
		COLUMNS,
		/** An expression over the columns of a record. */
		EXPRESSION,
		/** The id of a data source of the sandbox. */
		SOURCE
	}

	private final String name;
	private final String label;
	private final String description;
	private final PropertyType type;
	private final boolean required;
	private final String defaultValue;
	private final String defaultHint;
	private final List<StepPropertyEnumOption> enumOptions;
	private final boolean editable;

	public StepDescriptorProperty(String name, String label, String description, PropertyType type, boolean required,
			String defaultValue, String defaultHint, boolean editable, StepPropertyEnumOption... enumOptions) {
		this.name = name;
		this.label = label;
		this.description = description;
		this.type = type;
		this.required = required;
		this.defaultValue = defaultValue;
		this.defaultHint = defaultHint;
		this.editable = editable;
		this.enumOptions = type == PropertyType.ENUM ? Arrays.asList(enumOptions) : null;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public PropertyType getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDefaultHint() {
		return defaultHint;
	}

	/** The allowed values of an enumeration property; null for other properties. */
	public List<StepPropertyEnumOption> getEnumOptions() {
		return enumOptions;
	}

	/** Whether an enumeration property also accepts values other than its options. */
	public boolean isEditable() {
		return editable;
	}

	/** Whether the value is one this property accepts; a description of the problem otherwise, null when valid. */
	public String validate(String value) {
		if (value == null || value.isEmpty()) {
			return required ? "Property '" + name + "' is required" : null;
		}
		switch (type) {
		case INTEGER:
			try {
				Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				return "Property '" + name + "' must be a whole number: " + value;
			}
			return null;
		case BOOLEAN:
			return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value) ? null
					: "Property '" + name + "' must be true or false: " + value;
		case ENUM:
			if (editable) {
				return null;
			}
			for (StepPropertyEnumOption option : enumOptions) {
				if (option.getValue().equals(value)) {
					return null;
				}
			}
			return "Property '" + name + "' has an unknown value: " + value;
		default:
			return null;
		}
	}
}
