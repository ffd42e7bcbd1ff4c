/*
 * Stand-in for the ETL engine's TargetMapperConversionException: the mapping of job columns to
 * the fields of a data target is invalid; it lists each faulty mapping.
 */
package org.jetel.wrangler.job.model.exception;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetMapperConversionException extends ConversionException {

	private static final long serialVersionUID = 1L;

	/** One faulty mapping: the target field, the job column mapped to it and what is wrong. */
	public static class MappingError implements Serializable {

		private static final long serialVersionUID = 1L;

		public final String targetField;
		public final String jobField;
		public final String errorMessage;

		public MappingError(String targetField, String jobField, String errorMessage) {
			this.targetField = targetField;
			this.jobField = jobField;
			this.errorMessage = errorMessage;
		}

		@Override
		public String toString() {
			return targetField + " <- " + jobField + ": " + errorMessage;
		}
	}

	private final List<MappingError> mappingErrors;

	public TargetMapperConversionException(List<MappingError> mappingErrors) {
		super(message(mappingErrors));
		this.mappingErrors = Collections.unmodifiableList(new ArrayList<>(mappingErrors));
	}

	private static String message(List<MappingError> errors) {
		StringBuilder sb = new StringBuilder("Invalid mapping to the data target");
		for (MappingError e : errors) {
			sb.append("\n").append(e);
		}
		return sb.toString();
	}

	public List<MappingError> getMappingErrors() {
		return mappingErrors;
	}
}
