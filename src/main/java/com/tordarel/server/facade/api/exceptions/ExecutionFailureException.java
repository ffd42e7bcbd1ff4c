package com.tordarel.server.facade.api.exceptions;

/**
 * The execution of a job failed (or its start was aborted). Carries the run id.
 */
public class ExecutionFailureException extends CloverServerException {

	private static final long serialVersionUID = -2147936023361839270L;

	private final long runId;

	public ExecutionFailureException(String message, Throwable cause, long runId) {
		// Appends the run id, e.g. "Start aborted" with run 42 becomes "Start aborted (run #42)".
		super(message + " (run #" + runId + ")", cause);
		this.runId = runId;
	}

	public long getRunId() {
		return runId;
	}
}
