/*
 * Stand-in for the ETL engine's ConversionException: A wrangler job, or a part of it, that cannot be converted to an engine graph.
 */
package org.jetel.wrangler.job.model.exception;

public class ConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
