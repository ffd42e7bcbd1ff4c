package com.tordarel.server.facade.api.exceptions;

/**
 * The job cannot be enqueued because the job queue is full.
 */
public class JobQueueSizeExeceededException extends CloverServerException {

	private static final long serialVersionUID = 1L;

	public JobQueueSizeExeceededException(String message) {
		super(message);
	}

	public JobQueueSizeExeceededException(String message, Throwable cause) {
		// Carries the underlying failure as cause, keeping its stack trace in the report.
		super(message, cause);
	}
}
