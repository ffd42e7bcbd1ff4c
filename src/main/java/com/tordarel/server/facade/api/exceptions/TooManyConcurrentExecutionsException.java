package com.tordarel.server.facade.api.exceptions;

/**
 * A job was started more often at once than its limit of concurrent executions allows.
 */
public class TooManyConcurrentExecutionsException extends CloverServerException {

	private static final long serialVersionUID = -4411316207301890520L;

	private final String sandboxCode;
	private final String jobFile;
	private final int runningCount;

	/**
	 * The identifying fields are kept apart from the message; the message is taken as given and
	 * not built from them.
	 */
	public TooManyConcurrentExecutionsException(String sandboxCode, String jobFile, int runningCount, String message) {
		super(message);
		this.sandboxCode = sandboxCode;
		this.jobFile = jobFile;
		this.runningCount = runningCount;
	}

	public String getSandboxCode() {
		return sandboxCode;
	}

	public String getJobFile() {
		return jobFile;
	}

	/**
	 * @return how many executions of the job were running
	 */
	public int getRunningCount() {
		return runningCount;
	}
}
