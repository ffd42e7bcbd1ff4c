/*
 * Stand-in for the maker's embedded HTTP server library: HttpServerException, a server could not
 * be created, started or stopped.
 */
package com.tordarel.http.server;

public class HttpServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpServerException(String message) {
		super(message);
	}

	public HttpServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpServerException(Throwable cause) {
		super(cause);
	}
}
