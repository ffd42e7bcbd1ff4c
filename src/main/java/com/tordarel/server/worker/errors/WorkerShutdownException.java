package com.tordarel.server.worker.errors;

/**
 * Thrown when worker process failed to commit a shutdown action.
 */
public class WorkerShutdownException extends WorkerException {

	/**
	 * Checked failure raised when the worker process does not complete a shutdown action.
	 */
	private static final long serialVersionUID = 2671814559898646087L;

	public WorkerShutdownException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerShutdownException(String message) {
		super(message);
	}
}
