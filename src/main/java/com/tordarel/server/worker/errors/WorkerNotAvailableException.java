package com.tordarel.server.worker.errors;

/**
 * No worker in the required state is available on this node: the worker is disabled, not yet
 * started, stopped or failed.
 */
public class WorkerNotAvailableException extends WorkerShutdownException {

	private static final long serialVersionUID = -4154069358414567216L;

	/**
	 * As a WorkerShutdownException subtype, any handler catching that type also catches this one.
	 */
	public WorkerNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkerNotAvailableException(String message) {
		super(message);
	}
}
