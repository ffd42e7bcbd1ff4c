/*
 * Base unchecked exception for this error family. It is a RuntimeException, so callers need not
 * declare it, and it can carry just a message or also wrap a cause.
 */
package com.tordarel.server.worker.commons.exception;

public class RemoteEdgeException extends RuntimeException {

	private static final long serialVersionUID = 5713861376728780894L;

	public RemoteEdgeException(String message) {
		super(message);
	}

	public RemoteEdgeException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
