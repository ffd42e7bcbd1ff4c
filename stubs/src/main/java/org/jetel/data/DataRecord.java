// Stand-in for the ETL engine's record: one value per field of its metadata.
package org.jetel.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetel.metadata.DataRecordMetadata;

public class DataRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataRecordMetadata metadata;
	private final List<DataField> fields;

	protected DataRecord(DataRecordMetadata metadata, List<DataField> fields) {
		this.metadata = metadata;
		this.fields = fields;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public DataField getField(int index) {
		return fields.get(index);
	}

	public DataField getField(String name) {
		int index = metadata.getFieldPosition(name);
		return index < 0 ? null : fields.get(index);
	}

	public List<DataField> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public int getNumFields() {
		return fields.size();
	}

	/** Sets every field to its default (or null). */
	public void reset() {
		for (DataField field : fields) {
			field.reset();
		}
	}

	/** Copies the values of another record field by field. */
	public void copyFrom(DataRecord other) {
		for (int i = 0; i < fields.size() && i < other.getNumFields(); i++) {
			fields.get(i).setValue(other.getField(i));
		}
	}

	public DataRecord duplicate() {
		List<DataField> copy = new ArrayList<>(fields.size());
		for (DataField field : fields) {
			copy.add(field.duplicate());
		}
		return new DataRecord(metadata, copy);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			text.append(i == 0 ? "" : "|").append(fields.get(i));
		}
		return text.toString();
	}
}
