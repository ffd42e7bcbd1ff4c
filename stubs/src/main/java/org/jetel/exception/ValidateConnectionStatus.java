// Stand-in for the ETL engine's result of validating a connection.
package org.jetel.exception;

import java.io.Serializable;

public class ValidateConnectionStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Status {
		OK, ERROR, TIMEOUT, ABORTED
	}

	private Status status = Status.OK;
	private String errorMessage;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isOk() {
		return status == Status.OK;
	}
}
