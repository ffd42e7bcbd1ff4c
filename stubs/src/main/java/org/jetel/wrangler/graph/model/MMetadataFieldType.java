/*
 * Stand-in for the ETL engine's MMetadataFieldType: field types of the wrangler's in-memory
 * graph model, named as in engine metadata.
 */
package org.jetel.wrangler.graph.model;

import org.jetel.metadata.DataFieldType;

public enum MMetadataFieldType {

	STRING, BOOLEAN, INTEGER, LONG, NUMBER, DECIMAL, DATE, BYTE, CBYTE, VARIANT;

	/** The model type of an engine field type. */
	public static MMetadataFieldType fromEngineType(DataFieldType type) {
		return type == null ? STRING : valueOf(type.name());
	}

	/** The engine field type of this model type. */
	public DataFieldType toEngineType() {
		return DataFieldType.valueOf(name());
	}
}
