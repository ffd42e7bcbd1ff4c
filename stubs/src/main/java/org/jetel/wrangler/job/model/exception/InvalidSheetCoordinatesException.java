/*
 * Stand-in for the ETL engine's InvalidSheetCoordinatesException: A spreadsheet source whose first cell is not valid cell coordinates (e.g. "B3").
 */
package org.jetel.wrangler.job.model.exception;

public class InvalidSheetCoordinatesException extends SourceConversionException {

	private static final long serialVersionUID = 1L;

	public InvalidSheetCoordinatesException(String message) {
		super(message);
	}

	public InvalidSheetCoordinatesException(String message, Throwable cause) {
		super(message, cause);
	}
}
