/*
 * Stand-in for the ETL engine's ConnectorValidator: checks that a subgraph of a library can
 * serve as a data source or data target connector: it exchanges records of named, distinct
 * fields and its public parameters have distinct names.
 */
package org.jetel.wrangler.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetel.graph.GraphParameter;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;

public final class ConnectorValidator {

	/** A subgraph that cannot serve as a connector. */
	public static class ValidationException extends Exception {

		private static final long serialVersionUID = 1L;

		public ValidationException(String message) {
			super(message);
		}
	}

	private ConnectorValidator() {
	}

	/** Checks a data source connector, whose output records have the metadata. */
	public static void validateLibrarySourceConnector(DataRecordMetadata metadata, List<GraphParameter> parameters) throws ValidationException {
		validate("output", metadata, parameters);
	}

	/** Checks a data target connector, whose input records have the metadata. */
	public static void validateLibraryTargetConnector(DataRecordMetadata metadata, List<GraphParameter> parameters) throws ValidationException {
		validate("input", metadata, parameters);
	}

	private static void validate(String side, DataRecordMetadata metadata, List<GraphParameter> parameters) throws ValidationException {
		if (metadata == null) {
			throw new ValidationException("The connector has no " + side + " metadata");
		}
		if (metadata.getNumFields() == 0) {
			throw new ValidationException("The connector's " + side + " metadata have no fields");
		}
		Set<String> names = new HashSet<>();
		for (DataFieldMetadata field : metadata.getFields()) {
			if (field.getName() == null || field.getName().trim().isEmpty()) {
				throw new ValidationException("A field of the connector's " + side + " metadata has no name");
			}
			if (!names.add(field.getName())) {
				throw new ValidationException("Field '" + field.getName() + "' appears twice in the connector's " + side + " metadata");
			}
		}
		if (parameters != null) {
			Set<String> parameterNames = new HashSet<>();
			for (GraphParameter parameter : parameters) {
				if (parameter.getName() == null || parameter.getName().trim().isEmpty()) {
					throw new ValidationException("A parameter of the connector has no name");
				}
				if (!parameterNames.add(parameter.getName())) {
					throw new ValidationException("Parameter '" + parameter.getName() + "' of the connector is defined twice");
				}
			}
		}
	}
}
