package com.tordarel.server.worker.errors;

/**
 * Thrown when communication between core and worker process fails.
 */
public class WorkerConnectionException extends WorkerException {

	/**
	 * Checked failure of the core-to-worker connection itself.
	 */
	private static final long serialVersionUID = -1956133039487153745L;

	public WorkerConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerConnectionException(String message) {
		super(message);
	}
}
