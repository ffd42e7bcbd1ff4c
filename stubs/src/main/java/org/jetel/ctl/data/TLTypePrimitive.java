// Stand-in for the ETL engine's CTL primitive types.
package org.jetel.ctl.data;

import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;

public final class TLTypePrimitive extends TLType {

	private static final long serialVersionUID = 1L;

	public static final TLTypePrimitive INTEGER = new TLTypePrimitive("integer");
	public static final TLTypePrimitive LONG = new TLTypePrimitive("long");
	public static final TLTypePrimitive DOUBLE = new TLTypePrimitive("number");
	public static final TLTypePrimitive DECIMAL = new TLTypePrimitive("decimal");
	public static final TLTypePrimitive BOOLEAN = new TLTypePrimitive("boolean");
	public static final TLTypePrimitive STRING = new TLTypePrimitive("string");
	public static final TLTypePrimitive DATETIME = new TLTypePrimitive("date");

	private final String name;

	private TLTypePrimitive(String name) {
		this.name = name;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isInteger() {
		return this == INTEGER;
	}

	@Override
	public boolean isLong() {
		return this == LONG;
	}

	@Override
	public boolean isDouble() {
		return this == DOUBLE;
	}

	@Override
	public boolean isDecimal() {
		return this == DECIMAL;
	}

	@Override
	public boolean isBoolean() {
		return this == BOOLEAN;
	}

	@Override
	public boolean isString() {
		return this == STRING;
	}

	@Override
	public boolean isDate() {
		return this == DATETIME;
	}

	/** The CTL type of a metadata field, list and map containers included. */
	public static TLType fromCloverType(DataFieldMetadata field) {
		TLType element;
		switch (field.getDataType()) {
		case INTEGER:
			element = INTEGER;
			break;
		case LONG:
			element = LONG;
			break;
		case NUMBER:
			element = DOUBLE;
			break;
		case DECIMAL:
			element = DECIMAL;
			break;
		case BOOLEAN:
			element = BOOLEAN;
			break;
		case DATE:
			element = DATETIME;
			break;
		case BYTE:
		case CBYTE:
			element = TLTypeByteArray.BYTEARRAY;
			break;
		case VARIANT:
			element = TLTypeVariant.VARIANT;
			break;
		default:
			element = STRING;
		}
		DataFieldContainerType container = field.getContainerType();
		if (container == DataFieldContainerType.LIST) {
			return createList(element);
		}
		if (container == DataFieldContainerType.MAP) {
			return createMap(STRING, element);
		}
		return element;
	}
}
