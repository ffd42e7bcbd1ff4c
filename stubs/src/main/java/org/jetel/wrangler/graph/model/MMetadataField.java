/*
 * Stand-in for the ETL engine's MMetadataField: a field of the record metadata in the wrangler's
 * graph model. The graphs the wrangler builds carry internal fields beside the job's columns.
 */
package org.jetel.wrangler.graph.model;

import java.util.Collection;
import java.util.List;

public class MMetadataField {

	/** Number of the row of the source a record was read from. */
	public static final String SOURCE_ROW_NUMBER_FIELD = "__sourceRowNumber";
	/** Errors the steps found in a record. */
	public static final String ERRORS_FIELD = "__errors";

	/** Fields the wrangler adds to each record for its own use. */
	public static final Collection<String> INTERNAL_FIELDS = List.of(SOURCE_ROW_NUMBER_FIELD, ERRORS_FIELD);

	private final String name;
	private final MMetadataFieldType type;

	public MMetadataField(String name, MMetadataFieldType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public MMetadataFieldType getType() {
		return type;
	}
}
