/*
 * Unchecked exception carrying only a message; no constructor accepts a cause.
 */
package com.tordarel.server.worker.commons.api;

public class WorkerApiException extends RuntimeException {

	private static final long SERIAL_VERSION = -6618365568637380575L;

	public WorkerApiException(String message) {
		super(message);
	}
	
}
