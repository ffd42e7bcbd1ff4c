package com.tordarel.server.facade.api.exceptions;

/**
 * The job would exceed the allowed depth of the tree of executions (child jobs).
 */
public class TooDeepExecutionTreeException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	/**
	 * Depth and limit are not stored; only the message describes them.
	 */
	public TooDeepExecutionTreeException(String message) {
		super(message);
	}

	public TooDeepExecutionTreeException(String message, Throwable cause) {
		super(message, cause);
	}
}
