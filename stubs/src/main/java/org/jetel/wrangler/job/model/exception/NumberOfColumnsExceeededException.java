/*
 * Stand-in for the ETL engine's NumberOfColumnsExceeededException: A job whose data has more columns than the wrangler can handle.
 */
package org.jetel.wrangler.job.model.exception;

public class NumberOfColumnsExceeededException extends ConversionException {

	private static final long serialVersionUID = 1L;

	public NumberOfColumnsExceeededException(String message) {
		super(message);
	}

	public NumberOfColumnsExceeededException(String message, Throwable cause) {
		super(message, cause);
	}
}
