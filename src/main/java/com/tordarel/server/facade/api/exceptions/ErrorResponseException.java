package com.tordarel.server.facade.api.exceptions;

/**
 * A response of the server carried an error; thrown where the error has to become an exception.
 */
public class ErrorResponseException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	public ErrorResponseException(String message) {
		super(message);
	}

	/**
	 * Use when the error came with an underlying exception, so its stack trace is kept.
	 */
	public ErrorResponseException(String message, Throwable cause) {
		super(message, cause);
	}
}
