// Stand-in for the ETL engine's field holding a single value of a primitive type (string, number, date, ...).
package org.jetel.data;

import org.jetel.metadata.DataFieldMetadata;

public class SingleValueDataField extends DataField {

	private static final long serialVersionUID = 1L;

	private Object value;

	public SingleValueDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = convert(value instanceof DataField ? ((DataField) value).getValue() : value, metadata.getDataType());
	}

	@Override
	public DataField duplicate() {
		SingleValueDataField copy = new SingleValueDataField(metadata);
		copy.value = value;
		return copy;
	}
}
