// Stand-in for the ETL engine's serialisable error of a run.
package org.jetel.graph.runtime.jmx;

import java.io.Serializable;

import org.jetel.exception.SerializableException;

public class GraphErrorDetail implements GraphError, Serializable {

	private static final long serialVersionUID = 1L;

	private final String errorMessage;
	private final Throwable causeException;
	private final String causeGraphElementId;
	private final String causeComponentType;

	public GraphErrorDetail(String errorMessage, Throwable causeException, String causeGraphElementId, String causeComponentType) {
		this.errorMessage = errorMessage;
		this.causeException = causeException == null ? null : SerializableException.wrap(causeException);
		this.causeGraphElementId = causeGraphElementId;
		this.causeComponentType = causeComponentType;
	}

	/** The error of a failure not tied to a component. */
	public static GraphErrorDetail createInstance(Throwable cause) {
		return new GraphErrorDetail(cause == null ? null : (cause.getMessage() == null ? cause.toString() : cause.getMessage()), cause, null, null);
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public Throwable getCauseException() {
		return causeException;
	}

	@Override
	public String getCauseGraphElementId() {
		return causeGraphElementId;
	}

	@Override
	public String getCauseComponentType() {
		return causeComponentType;
	}

	@Override
	public String toString() {
		return (causeGraphElementId == null ? "" : causeGraphElementId + " (" + causeComponentType + "): ") + errorMessage;
	}
}
