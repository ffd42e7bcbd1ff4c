// Stand-in for the ETL engine's how records of a metadata are laid out in a flat file.
package org.jetel.metadata;

public enum DataRecordParsingType {
	DELIMITED("delimited"), FIXEDLEN("fixed"), MIXED("mixed");

	private final String xmlName;

	DataRecordParsingType(String xmlName) {
		this.xmlName = xmlName;
	}

	public String getXmlName() {
		return xmlName;
	}

	public static DataRecordParsingType fromString(String value) {
		if (value == null || value.trim().isEmpty()) {
			return DELIMITED;
		}
		for (DataRecordParsingType type : values()) {
			if (type.xmlName.equalsIgnoreCase(value.trim()) || type.name().equalsIgnoreCase(value.trim())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown record type: " + value);
	}
}
