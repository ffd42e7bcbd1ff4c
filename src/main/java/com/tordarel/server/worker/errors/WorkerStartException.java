/*
 * Checked WorkerException subtype that carries only a message and an optional cause, so callers
 * can catch it by type.
 */
package com.tordarel.server.worker.errors;

public class WorkerStartException extends WorkerException {
	private static final long serialVersionUID = 6442242635643950975L;
	
	public WorkerStartException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerStartException(String message) {
		super(message);
	}
}
