// Stand-in for the ETL engine's field holding a list of values of the field's type.
package org.jetel.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetel.metadata.DataFieldMetadata;

public class ListDataField extends DataField {

	private static final long serialVersionUID = 1L;

	private List<Object> value;

	public ListDataField(DataFieldMetadata metadata) {
		super(metadata);
	}

	@Override
	public List<Object> getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		if (value instanceof DataField) {
			value = ((DataField) value).getValue();
		}
		if (value == null) {
			this.value = null;
		} else if (value instanceof Collection) {
			List<Object> list = new ArrayList<>();
			for (Object item : (Collection<?>) value) {
				list.add(convert(item, metadata.getDataType()));
			}
			this.value = list;
		} else {
			List<Object> list = new ArrayList<>();
			list.add(convert(value, metadata.getDataType()));
			this.value = list;
		}
	}

	public int getSize() {
		return value == null ? 0 : value.size();
	}

	@Override
	public DataField duplicate() {
		ListDataField copy = new ListDataField(metadata);
		copy.value = value == null ? null : new ArrayList<>(value);
		return copy;
	}
}
