package com.tordarel.server.worker.errors;

/**
 * Thrown when a runtime error occurs while communicating with a worker process
 */
public class WorkerRuntimeException extends RuntimeException {

	/**
	 * Unchecked, for places where the checked WorkerException hierarchy cannot be thrown.
	 */
	private static final long serialVersionUID = 1L;

	public WorkerRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerRuntimeException(String message) {
		super(message);
	}
	
}
