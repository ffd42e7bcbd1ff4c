/*
 * Stand-in for the ETL engine's TargetConversionException: A data target of a wrangler job that cannot be converted.
 */
package org.jetel.wrangler.job.model.exception;

public class TargetConversionException extends ConversionException {

	private static final long serialVersionUID = 1L;

	public TargetConversionException(String message) {
		super(message);
	}

	public TargetConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
