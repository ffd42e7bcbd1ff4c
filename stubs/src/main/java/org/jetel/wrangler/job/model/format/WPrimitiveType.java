/*
 * Stand-in for the ETL engine's WPrimitiveType: the column types a wrangler job works with, by
 * their lowercase names.
 */
package org.jetel.wrangler.job.model.format;

import org.jetel.wrangler.graph.model.MMetadataFieldType;

public enum WPrimitiveType {

	STRING("string"),
	BOOLEAN("boolean"),
	INTEGER("integer"),
	DECIMAL("decimal"),
	DATE("date");

	private final String name;

	WPrimitiveType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The type of the name (any case); an unknown name is an IllegalArgumentException. */
	public static WPrimitiveType fromName(String name) {
		for (WPrimitiveType type : values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown column type: " + name);
	}

	/** The wrangler type of a graph field type: whole numbers are integers, all other numbers decimals. */
	public static WPrimitiveType fromGraphType(MMetadataFieldType type) {
		if (type == null) {
			return STRING;
		}
		switch (type) {
		case BOOLEAN:
			return BOOLEAN;
		case INTEGER:
		case LONG:
			return INTEGER;
		case NUMBER:
		case DECIMAL:
			return DECIMAL;
		case DATE:
			return DATE;
		default:
			return STRING;
		}
	}

	/** The graph field type values of this wrangler type are held in. */
	public MMetadataFieldType toGraphType() {
		switch (this) {
		case BOOLEAN:
			return MMetadataFieldType.BOOLEAN;
		case INTEGER:
			return MMetadataFieldType.LONG;
		case DECIMAL:
			return MMetadataFieldType.DECIMAL;
		case DATE:
			return MMetadataFieldType.DATE;
		default:
			return MMetadataFieldType.STRING;
		}
	}
}
