package com.tordarel.server.worker.errors;

/**
 * Thrown when communication between core and worker failed in worker.
 */
public class WorkerProcessException extends WorkerException {

	/**
	 * Signals that the failure occurred inside the worker, not in the core.
	 */
	private static final long serialVersionUID = -2472877395244997110L;

	public WorkerProcessException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerProcessException(String message) {
		super(message);
	}
}
