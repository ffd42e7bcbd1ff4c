package com.tordarel.server.worker.errors;

/**
 * Thrown when a generic exception occurs while communicating with a worker process.
 */
public class WorkerException extends Exception {

	/**
	 * Checked root of the worker exception hierarchy; most worker errors extend it.
	 */
	private static final long serialVersionUID = 8763122544589084432L;

	public WorkerException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerException(String message) {
		super(message);
	}
	
}
