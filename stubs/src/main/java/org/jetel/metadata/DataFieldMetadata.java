// Stand-in for the ETL engine's description of one field of a record: name, type, container, delimiter, format and the
// further properties (length, scale, ...) kept as text.
package org.jetel.metadata;

import java.io.Serializable;
import java.util.Properties;

import org.jetel.data.Defaults;

public class DataFieldMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Text properties of a field with typed access. */
	public static class FieldProperties extends Properties {

		private static final long serialVersionUID = 1L;

		/** The property as an int; 0 when it is absent or not a number. */
		public int getIntProperty(String key) {
			String value = getProperty(key);
			if (value == null || value.trim().isEmpty()) {
				return 0;
			}
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	private String name;
	private String label;
	private String description;
	private DataFieldType dataType = DataFieldType.STRING;
	private DataFieldContainerType containerType = DataFieldContainerType.SINGLE;
	private String delimiter;
	private int size;
	private boolean nullable = true;
	private String formatStr;
	private String localeStr;
	private String timeZoneStr;
	private String defaultValueStr;
	private final FieldProperties fieldProperties = new FieldProperties();
	private DataRecordMetadata dataRecordMetadata;

	public DataFieldMetadata(String name, String delimiter) {
		this.name = name;
		this.delimiter = delimiter;
	}

	public DataFieldMetadata(String name, DataFieldType dataType, String delimiter) {
		this(name, delimiter);
		this.dataType = dataType;
	}

	public DataFieldMetadata duplicate() {
		DataFieldMetadata copy = new DataFieldMetadata(name, delimiter);
		copy.label = label;
		copy.description = description;
		copy.dataType = dataType;
		copy.containerType = containerType;
		copy.size = size;
		copy.nullable = nullable;
		copy.formatStr = formatStr;
		copy.localeStr = localeStr;
		copy.timeZoneStr = timeZoneStr;
		copy.defaultValueStr = defaultValueStr;
		copy.fieldProperties.putAll(fieldProperties);
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelOrName() {
		return label == null || label.isEmpty() ? name : label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public DataFieldType getDataType() {
		return dataType;
	}

	public void setDataType(DataFieldType dataType) {
		this.dataType = dataType;
	}

	public DataFieldContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(DataFieldContainerType containerType) {
		this.containerType = containerType == null ? DataFieldContainerType.SINGLE : containerType;
	}

	/** The field's own delimiter; null when the record's field delimiter applies. */
	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * The delimiters that end this field: its own, or else the record's field delimiters (the
	 * record delimiter after the last field when includeRecordDelimiter is set); null if none.
	 */
	public String[] getDelimiters(boolean includeRecordDelimiter) {
		if (delimiter != null && !delimiter.isEmpty()) {
			return delimiter.split(Defaults.DataFormatter.DELIMITER_DELIMITERS_REGEX);
		}
		if (dataRecordMetadata == null) {
			return null;
		}
		boolean last = dataRecordMetadata.getNumFields() > 0
				&& dataRecordMetadata.getField(dataRecordMetadata.getNumFields() - 1) == this;
		if (last && includeRecordDelimiter && dataRecordMetadata.isSpecifiedRecordDelimiter()) {
			return dataRecordMetadata.getRecordDelimiters();
		}
		return dataRecordMetadata.isSpecifiedFieldDelimiter() ? dataRecordMetadata.getFieldDelimiters() : null;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public String getFormatStr() {
		return formatStr;
	}

	public void setFormatStr(String formatStr) {
		this.formatStr = formatStr;
	}

	/** The format string without its flavour prefix. */
	public String getFormat() {
		return formatStr == null ? null : DataFieldFormatType.getFormatType(formatStr).getFormat(formatStr);
	}

	/** The format string if it is of the given flavour, else null. */
	public String getFormat(DataFieldFormatType formatType) {
		if (formatStr == null || DataFieldFormatType.getFormatType(formatStr) != formatType) {
			return null;
		}
		return formatType.getFormat(formatStr);
	}

	public String getLocaleStr() {
		return localeStr;
	}

	public void setLocaleStr(String localeStr) {
		this.localeStr = localeStr;
	}

	public String getTimeZoneStr() {
		return timeZoneStr;
	}

	public void setTimeZoneStr(String timeZoneStr) {
		this.timeZoneStr = timeZoneStr;
	}

	public String getDefaultValueStr() {
		return defaultValueStr;
	}

	public void setDefaultValueStr(String defaultValueStr) {
		this.defaultValueStr = defaultValueStr;
	}

	public FieldProperties getFieldProperties() {
		return fieldProperties;
	}

	public void setProperty(String key, String value) {
		if (value == null) {
			fieldProperties.remove(key);
		} else {
			fieldProperties.setProperty(key, value);
		}
	}

	public String getProperty(String key) {
		return fieldProperties.getProperty(key);
	}

	public DataRecordMetadata getDataRecordMetadata() {
		return dataRecordMetadata;
	}

	void setDataRecordMetadata(DataRecordMetadata dataRecordMetadata) {
		this.dataRecordMetadata = dataRecordMetadata;
	}

	@Override
	public String toString() {
		return name + ":" + (containerType == DataFieldContainerType.SINGLE ? "" : containerType.name().toLowerCase() + "[") + dataType
				+ (containerType == DataFieldContainerType.SINGLE ? "" : "]");
	}
}
