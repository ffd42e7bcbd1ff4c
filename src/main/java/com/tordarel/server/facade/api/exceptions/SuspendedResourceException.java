package com.tordarel.server.facade.api.exceptions;

/**
 * The resource (node, sandbox, library) needed for the operation is suspended.
 */
public class SuspendedResourceException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	/**
	 * Node and sandbox exceptions extend this, so one catch handles every suspended resource.
	 */
	public SuspendedResourceException(String message) {
		super(message);
	}

	public SuspendedResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
