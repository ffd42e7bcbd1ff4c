/*
 * Stand-in for the ETL engine's ParseBooleanException: a text that is not a boolean value.
 */
package org.jetel.util.formatter;

public class ParseBooleanException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseBooleanException(String message) {
		super(message);
	}
}
