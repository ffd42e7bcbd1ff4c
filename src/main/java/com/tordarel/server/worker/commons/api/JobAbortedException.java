package com.tordarel.server.worker.commons.api;

/**
 * Thrown when an operation is requested for a job which has already been aborted (it is no
 * longer running, but it is known as a finished job).
 */
public class JobAbortedException extends RuntimeException {

	/**
	 * Unchecked, so methods throwing it need not declare it.
	 */
	private static final long serialVersionUID = -2740861470522452131L;

	public JobAbortedException(String message) {
		super(message);
	}

	public JobAbortedException(String message, Throwable cause) {
		super(message, cause);
	}
}
