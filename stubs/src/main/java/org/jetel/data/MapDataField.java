// Stand-in for the ETL engine's field holding a map from string keys to values of the field's type.
package org.jetel.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetel.metadata.DataFieldMetadata;

public class MapDataField extends DataField {

	private static final long serialVersionUID = 1L;

	private Map<Object, Object> value;

	public MapDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	public Map<Object, Object> getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof DataField) {
			value = ((DataField) value).getValue();
		}
		if (value == null) {
			this.value = null;
		} else if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				map.put(entry.getKey() == null ? null : entry.getKey().toString(), convert(entry.getValue(), metadata.getDataType()));
			}
			this.value = map;
		} else {
			throw new IllegalArgumentException("Field " + metadata.getName() + " takes a map, not " + value.getClass().getName());
		}
	}

	@Override
	public DataField duplicate() {
		MapDataField copy = new MapDataField(metadata);
		copy.value = value == null ? null : new LinkedHashMap<>(value);
		return copy;
	}
}
