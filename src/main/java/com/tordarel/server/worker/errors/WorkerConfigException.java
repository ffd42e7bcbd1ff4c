/*
 * Checked worker configuration failure; only the constructor that takes a WorkerConfiguration
 * fills getWorkerInfo, so it returns null when either of the other constructors was used.
 */
package com.tordarel.server.worker.errors;

import com.tordarel.server.worker.WorkerConfiguration;

/**
 * Thrown when worker configuration fails.
 */
public class WorkerConfigException extends WorkerException {

	private static final long serialVersionUID = -4827959751359519159L;
	private WorkerConfiguration workerInfo;
	
	public WorkerConfigException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public WorkerConfigException(String message) {
		super(message);
	}
	
	public WorkerConfigException(String message, WorkerConfiguration info) {
		super(message);
		this.workerInfo = info;
	}
	
	public WorkerConfiguration getWorkerInfo() {
		return workerInfo;
	}
}
