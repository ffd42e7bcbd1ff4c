package com.tordarel.server.worker.errors;

/**
 * Thrown when communication between core and worker process fails.
 */
public class WorkerCommandException extends WorkerException {

	/**
	 * Base for command failures; WorkerPortException adds the port involved.
	 */
	private static final long serialVersionUID = 8525370640565373036L;

	public WorkerCommandException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerCommandException(String message) {
		super(message);
	}
}
