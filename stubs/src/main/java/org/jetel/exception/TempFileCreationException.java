// Stand-in for the ETL engine's exception: a temporary file or directory for a running job could not be created.
package org.jetel.exception;

public class TempFileCreationException extends JetelException {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		NO_TEMPSPACE_CONFIGURED, NO_SPACE_AVAILABLE, OTHER
	}

	private final Reason reason;
	private final String label;
	private final int allocationHint;
	private final long runId;

	public TempFileCreationException(String message, Reason reason, String label, int allocationHint, long runId) {
		super(describe(message, label, runId));
		this.reason = reason;
		this.label = label;
		this.allocationHint = allocationHint;
		this.runId = runId;
	}

	public TempFileCreationException(Exception cause, String label, int allocationHint, long runId) {
		super(describe(cause == null ? null : cause.getMessage(), label, runId), cause);
		this.reason = Reason.OTHER;
		this.label = label;
		this.allocationHint = allocationHint;
		this.runId = runId;
	}

	private static String describe(String message, String label, long runId) {
		return "Temp file '" + label + "' of run " + runId + " could not be created" + (message == null ? "." : ": " + message);
	}

	public Reason getReason() {
		return reason;
	}

	public String getLabel() {
		return label;
	}

	public int getAllocationHint() {
		return allocationHint;
	}

	public long getRunId() {
		return runId;
	}
}
