/*
 * Stand-in for the ETL engine's InvalidSheetException: A spreadsheet source whose sheet does not exist in the file.
 */
package org.jetel.wrangler.job.model.exception;

public class InvalidSheetException extends SourceConversionException {

	private static final long serialVersionUID = 1L;

	public InvalidSheetException(String message) {
		super(message);
	}

	public InvalidSheetException(String message, Throwable cause) {
		super(message, cause);
	}
}
