// Stand-in for the ETL engine's exception: asked for the HTTP context of a job that does not run from an HTTP request.
package org.jetel.exception;

public class HttpContextNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpContextNotAvailableException(String message) {
		super(message);
	}

	public HttpContextNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpContextNotAvailableException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
