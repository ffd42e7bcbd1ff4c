package com.tordarel.server.worker.errors;

/**
 * Thrown when a worker command fails in relation to the given port.
 */
public class WorkerPortException extends WorkerCommandException {

	private static final long serialVersionUID = -4243044907278435240L;
	/**
	 * The port the failed command relates to, kept for callers deciding how to react.
	 */
	private int port;
	
	public WorkerPortException(int port, String message, Throwable cause) {
		super(message, cause);
		this.port = port;
	}
	
	public WorkerPortException(int port, String message) {
		super(message);
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
}
