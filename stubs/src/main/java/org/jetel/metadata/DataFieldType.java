// Stand-in for the ETL engine's data types of metadata fields, with the names used in metadata XML.
package org.jetel.metadata;

public enum DataFieldType {
	STRING("string", String.class),
	DATE("date", java.util.Date.class),
	NUMBER("number", Double.class),
	INTEGER("integer", Integer.class),
	LONG("long", Long.class),
	DECIMAL("decimal", java.math.BigDecimal.class),
	BYTE("byte", byte[].class),
	CBYTE("cbyte", byte[].class),
	BOOLEAN("boolean", Boolean.class),
	VARIANT("variant", Object.class);

	private final String name;
	private final Class<?> valueClass;

	DataFieldType(String name, Class<?> valueClass) {
		this.name = name;
		this.valueClass = valueClass;
	}

	public String getName() {
		return name;
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	/** The type of the given XML name (case-insensitive); "numeric" is an alias of NUMBER. */
	public static DataFieldType fromName(String name) {
		if (name == null) {
			return STRING;
		}
		String n = name.trim();
		if ("numeric".equalsIgnoreCase(n)) {
			return NUMBER;
		}
		for (DataFieldType type : values()) {
			if (type.name.equalsIgnoreCase(n)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown field type: " + name);
	}

	@Override
	public String toString() {
		return name;
	}
}
