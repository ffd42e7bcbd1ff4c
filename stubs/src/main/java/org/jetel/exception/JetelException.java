// Stand-in for the ETL engine's checked base exception: an engine operation that failed with a message and an optional cause.
package org.jetel.exception;

public class JetelException extends Exception {

	private static final long serialVersionUID = 1L;

	public JetelException(String message) {
		super(message);
	}

	public JetelException(String message, Throwable cause) {
		super(message, cause);
	}

	public JetelException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
