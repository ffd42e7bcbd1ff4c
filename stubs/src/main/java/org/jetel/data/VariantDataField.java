// Stand-in for the ETL engine's field of type variant: any value (null, primitive, list, map), read and written as JSON.
package org.jetel.data;

import org.jetel.metadata.DataFieldMetadata;

import com.fasterxml.jackson.databind.ObjectMapper;

public class VariantDataField extends DataField {

	private static final long serialVersionUID = 1L;

	private static final ObjectMapper JACKSON = new ObjectMapper().findAndRegisterModules();

	private Object value;

	public VariantDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	/** The JSON mapper used to read and write variant values. */
	public static ObjectMapper getJacksonObjectMapper() {
		return JACKSON;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value instanceof DataField ? ((DataField) value).getValue() : value;
	}

	@Override
	public DataField duplicate() {
		VariantDataField copy = new VariantDataField(metadata);
		copy.value = value;
		return copy;
	}

	@Override
	public String toString() {
		try {
			return JACKSON.writeValueAsString(value);
		} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
			return String.valueOf(value);
		}
	}
}
