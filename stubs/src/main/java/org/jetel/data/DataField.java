// Stand-in for the ETL engine's value of one field of a record, typed by its field metadata.
package org.jetel.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;

public abstract class DataField implements Serializable, Comparable<DataField> {

	private static final long serialVersionUID = 1L;

	protected final DataFieldMetadata metadata;

	protected DataField(DataFieldMetadata metadata) {
		this.metadata = metadata;
	}

	public DataFieldMetadata getMetadata() {
		return metadata;
	}

	public abstract Object getValue();

	/** Sets the value, converted to the field's type; null makes the field null. */
	public abstract void setValue(Object value);

	/** Copies the value of another field. */
	public void setValue(DataField field) {
		setValue(field == null ? null : field.getValue());
	}

	public boolean isNull() {
		return getValue() == null;
	}

	public void setNull(boolean isNull) {
		if (isNull) {
			setValue((Object) null);
		}
	}

	/** Sets the field's default value, or null when it has none. */
	public void reset() {
		String defaultValue = metadata.getDefaultValueStr();
		setValue(defaultValue == null ? null : convert(defaultValue, metadata.getDataType()));
	}

	public abstract DataField duplicate();

	@Override
	public int compareTo(DataField other) {
		Object a = getValue();
		Object b = other == null ? null : other.getValue();
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			@SuppressWarnings("unchecked")
			int result = ((Comparable<Object>) a).compareTo(b);
			return result;
		}
		return a.toString().compareTo(b.toString());
	}

	@Override
	public String toString() {
		Object value = getValue();
		if (value instanceof byte[]) {
			StringBuilder hex = new StringBuilder();
			for (byte b : (byte[]) value) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		return value == null ? "" : value.toString();
	}

	/** Converts a value to the Java type that holds values of the given field type. */
	static Object convert(Object value, DataFieldType type) {
		if (value == null || type == null) {
			return value;
		}
		switch (type) {
		case STRING:
			return value instanceof CharSequence ? value.toString() : String.valueOf(value);
		case INTEGER:
			return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
		case LONG:
			return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
		case NUMBER:
			return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
		case DECIMAL:
			return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
		case BOOLEAN:
			return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
		case DATE:
			if (value instanceof Date) {
				return value;
			}
			if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			throw new IllegalArgumentException("Not a date: " + value);
		case BYTE:
		case CBYTE:
			return value instanceof byte[] ? value : value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		default:
			return value;
		}
	}
}
