/*
 * Message-only subtype of RemoteEdgeException, so any handler that catches that base type also
 * catches this one.
 */
package com.tordarel.server.worker.commons.exception;

public class JobNotFoundException extends RemoteEdgeException {

	private static final long serialVersionUID = 1L;

	public JobNotFoundException(String message) {
		super(message);
	}

}
