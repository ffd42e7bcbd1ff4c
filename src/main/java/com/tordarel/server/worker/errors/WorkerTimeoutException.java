package com.tordarel.server.worker.errors;

/**
 * Thrown when communication between core and worker process could not finish in given timeout. 
 */
public class WorkerTimeoutException extends WorkerException {

	/**
	 * Checked, unlike WorkerRuntimeException, so callers must handle an exchange that ran past its
	 * time limit.
	 */
	private static final long serialVersionUID = -386626001919056796L;

	public WorkerTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerTimeoutException(String message) {
		super(message);
	}
}
