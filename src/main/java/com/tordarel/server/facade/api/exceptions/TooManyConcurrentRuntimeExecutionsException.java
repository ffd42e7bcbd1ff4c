package com.tordarel.server.facade.api.exceptions;

/**
 * Another execution of the same job runs already and blocks this one. Carries the blocking run id.
 */
public class TooManyConcurrentRuntimeExecutionsException extends CloverServerException {

	private static final long serialVersionUID = 8245713297151540104L;

	private final long blockingRunId;
	private final String sandboxCode;
	private final String jobFile;

	/**
	 * The blocking run id comes first; the message is taken as given and not built from the
	 * fields.
	 */
	public TooManyConcurrentRuntimeExecutionsException(long blockingRunId, String sandboxCode, String jobFile, String message) {
		super(message);
		this.blockingRunId = blockingRunId;
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
	}

	public long getBlockingRunId() {
		return blockingRunId;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}
}
