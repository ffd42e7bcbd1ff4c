package com.tordarel.server.facade.api.exceptions;

/**
 * Waiting for something (a status, data, initialization) took longer than allowed.
 */
public class TimeoutException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; what was awaited and the limit are not stored as fields.
	 */
	public TimeoutException(String message) {
		super(message);
	}

	public TimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
