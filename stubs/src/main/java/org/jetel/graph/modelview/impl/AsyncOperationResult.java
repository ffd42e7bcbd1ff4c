// Stand-in for the ETL engine's result of an operation run by a worker: the value it computed or the failure it met.
package org.jetel.graph.modelview.impl;

import java.io.Serializable;

public class AsyncOperationResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T operationResult;
	private Exception exception;
	private boolean finished;
	private boolean timeoutExpired;
	private boolean aborted;

	public AsyncOperationResult() {
	}

	public AsyncOperationResult(T operationResult) {
		setOperationResult(operationResult);
	}

	public T getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(T operationResult) {
		this.operationResult = operationResult;
		this.finished = true;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
		this.finished = true;
	}

	/** True when the caller stopped waiting before the operation ended. */
	public boolean isTimeoutExpired() {
		return timeoutExpired;
	}

	public void setTimeoutExpired(boolean timeoutExpired) {
		this.timeoutExpired = timeoutExpired;
	}

	/** True when the operation was cancelled. */
	public boolean isAborted() {
		return aborted;
	}

	public void setAborted(boolean aborted) {
		this.aborted = aborted;
		if (aborted) {
			finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSuccess() {
		return finished && exception == null && !aborted && !timeoutExpired;
	}
}
