/*
 * Unchecked exception in the RemoteEdgeException family that takes only a message and adds no
 * state.
 */
package com.tordarel.server.worker.commons.exception;

public class EdgeNotFoundException extends RemoteEdgeException {

	private static final long serialVersionUID = 1L;

	public EdgeNotFoundException(String message) {
		super(message);
	}

}
