// Stand-in for the ETL engine's factory of records for a metadata: one field per field metadata, of the matching kind.
package org.jetel.data;

import java.util.ArrayList;
import java.util.List;

import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;

public final class DataRecordFactory {

	private DataRecordFactory() {
	}

	public static DataRecord newRecord(DataRecordMetadata metadata) {
		List<DataField> fields = new ArrayList<>(metadata.getNumFields());
		for (DataFieldMetadata fieldMetadata : metadata.getFields()) {
			fields.add(newField(fieldMetadata));
		}
		DataRecord record = new DataRecord(metadata, fields);
		record.reset();
		return record;
	}

	public static DataField newField(DataFieldMetadata fieldMetadata) {
		DataFieldContainerType container = fieldMetadata.getContainerType();
		if (container == DataFieldContainerType.LIST) {
			return new ListDataField(fieldMetadata);
		}
		if (container == DataFieldContainerType.MAP) {
			return new MapDataField(fieldMetadata);
		}
		if (fieldMetadata.getDataType() == DataFieldType.VARIANT) {
			return new VariantDataField(fieldMetadata);
		}
		return new SingleValueDataField(fieldMetadata);
	}
}
