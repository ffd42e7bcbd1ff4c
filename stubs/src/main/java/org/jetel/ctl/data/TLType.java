// Stand-in for the ETL engine's CTL types: primitive types, list, map, record, variant, void and unknown.
package org.jetel.ctl.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetel.metadata.DataRecordMetadata;

public abstract class TLType implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final class Special extends TLType {
		private static final long serialVersionUID = 1L;
		private final String name;

		Special(String name) {
			this.name = name;
		}

		@Override
		public String name() {
			return name;
		}
	}

	public static final TLType UNKNOWN = new Special("unknown");
	public static final TLType VOID = new Special("void");
	public static final TLType OBJECT = new Special("object");
	public static final TLType ERROR = new Special("error");

	public abstract String name();

	public boolean isPrimitive() {
		return false;
	}

	public boolean isInteger() {
		return false;
	}

	public boolean isLong() {
		return false;
	}

	public boolean isDouble() {
		return false;
	}

	public boolean isDecimal() {
		return false;
	}

	public boolean isBoolean() {
		return false;
	}

	public boolean isString() {
		return false;
	}

	public boolean isDate() {
		return false;
	}

	public boolean isByteArray() {
		return false;
	}

	public boolean isVariant() {
		return false;
	}

	public boolean isList() {
		return this instanceof TLTypeList;
	}

	public boolean isMap() {
		return this instanceof TLTypeMap;
	}

	public boolean isRecord() {
		return this instanceof TLTypeRecord;
	}

	public boolean isVoid() {
		return this == VOID;
	}

	public boolean isUnknown() {
		return this == UNKNOWN;
	}

	public static TLType createList(TLType elementType) {
		return new TLTypeList(elementType);
	}

	public static TLType createMap(TLType keyType, TLType valueType) {
		return new TLTypeMap(keyType, valueType);
	}

	/** The CTL type of values of a Java class. */
	public static TLType fromJavaType(Class<?> type) {
		if (type == null) {
			return UNKNOWN;
		}
		if (type == Integer.class || type == int.class) {
			return TLTypePrimitive.INTEGER;
		}
		if (type == Long.class || type == long.class) {
			return TLTypePrimitive.LONG;
		}
		if (type == Double.class || type == double.class || type == Float.class || type == float.class) {
			return TLTypePrimitive.DOUBLE;
		}
		if (type == BigDecimal.class) {
			return TLTypePrimitive.DECIMAL;
		}
		if (type == Boolean.class || type == boolean.class) {
			return TLTypePrimitive.BOOLEAN;
		}
		if (CharSequence.class.isAssignableFrom(type)) {
			return TLTypePrimitive.STRING;
		}
		if (Date.class.isAssignableFrom(type)) {
			return TLTypePrimitive.DATETIME;
		}
		if (type == byte[].class) {
			return TLTypeByteArray.BYTEARRAY;
		}
		if (List.class.isAssignableFrom(type)) {
			return createList(UNKNOWN);
		}
		if (Map.class.isAssignableFrom(type)) {
			return createMap(UNKNOWN, UNKNOWN);
		}
		if (type == Void.class || type == void.class) {
			return VOID;
		}
		return OBJECT;
	}

	@Override
	public String toString() {
		return name();
	}

	/** Byte array type. */
	public static final class TLTypeByteArray extends TLType {
		private static final long serialVersionUID = 1L;
		public static final TLTypeByteArray BYTEARRAY = new TLTypeByteArray();

		private TLTypeByteArray() {
		}

		@Override
		public String name() {
			return "byte";
		}

		@Override
		public boolean isByteArray() {
			return true;
		}
	}

	/** Variant type: any value. */
	public static final class TLTypeVariant extends TLType {
		private static final long serialVersionUID = 1L;
		public static final TLTypeVariant VARIANT = new TLTypeVariant();

		private TLTypeVariant() {
		}

		@Override
		public String name() {
			return "variant";
		}

		@Override
		public boolean isVariant() {
			return true;
		}
	}

	public static final class TLTypeList extends TLType {
		private static final long serialVersionUID = 1L;
		private final TLType elementType;

		TLTypeList(TLType elementType) {
			this.elementType = elementType == null ? UNKNOWN : elementType;
		}

		public static TLType createList(TLType elementType) {
			return new TLTypeList(elementType);
		}

		public TLType getElementType() {
			return elementType;
		}

		@Override
		public String name() {
			return "list[" + elementType.name() + "]";
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TLTypeList && elementType.equals(((TLTypeList) o).elementType);
		}

		@Override
		public int hashCode() {
			return 31 * elementType.hashCode() + 1;
		}
	}

	public static final class TLTypeMap extends TLType {
		private static final long serialVersionUID = 1L;
		private final TLType keyType;
		private final TLType valueType;

		TLTypeMap(TLType keyType, TLType valueType) {
			this.keyType = keyType == null ? UNKNOWN : keyType;
			this.valueType = valueType == null ? UNKNOWN : valueType;
		}

		public static TLType createMap(TLType keyType, TLType valueType) {
			return new TLTypeMap(keyType, valueType);
		}

		public TLType getKeyType() {
			return keyType;
		}

		public TLType getValueType() {
			return valueType;
		}

		@Override
		public String name() {
			return "map[" + keyType.name() + ", " + valueType.name() + "]";
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TLTypeMap && keyType.equals(((TLTypeMap) o).keyType) && valueType.equals(((TLTypeMap) o).valueType);
		}

		@Override
		public int hashCode() {
			return Objects.hash(keyType, valueType);
		}
	}

	public static final class TLTypeRecord extends TLType {
		private static final long serialVersionUID = 1L;
		private final DataRecordMetadata metadata;

		TLTypeRecord(DataRecordMetadata metadata) {
			this.metadata = metadata;
		}

		public static TLTypeRecord forRecord(DataRecordMetadata metadata) {
			return new TLTypeRecord(metadata);
		}

		public DataRecordMetadata getMetadata() {
			return metadata;
		}

		@Override
		public String name() {
			return metadata == null ? "record" : metadata.getName();
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TLTypeRecord && Objects.equals(name(), ((TLTypeRecord) o).name());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(name());
		}
	}
}
