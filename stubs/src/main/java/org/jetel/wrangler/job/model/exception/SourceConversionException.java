/*
 * Stand-in for the ETL engine's SourceConversionException: A data source of a wrangler job that cannot be converted.
 */
package org.jetel.wrangler.job.model.exception;

public class SourceConversionException extends ConversionException {

	private static final long serialVersionUID = 1L;

	public SourceConversionException(String message) {
		super(message);
	}

	public SourceConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
