/*
 * Holds the outcome of an asynchronous configuration check: flags for timeout and abort, plus the
 * check's status, filled in through setters after construction.
 */
package com.tordarel.server.worker.commons.api;

import java.io.Serializable;

import org.jetel.exception.ConfigurationStatus;

public class CheckConfigurationOperationResult implements Serializable {

	private static final long SERIAL_VERSION = 1L;
	
	private boolean timeoutExpired;
	private boolean aborted;
	private ConfigurationStatus configurationStatus;
	
	public CheckConfigurationOperationResult() {
	}

	public CheckConfigurationOperationResult(ConfigurationStatus configurationStatus) {
		super();
		this.configurationStatus = configurationStatus;
	}

	public boolean isTimeoutExpired() {
		return timeoutExpired;
	}
	public void setTimeoutExpired(boolean timeoutExpired) {
		this.timeoutExpired = timeoutExpired;
	}
	public boolean isAborted() {
		return aborted;
	}
	public void setAborted(boolean aborted) {
		this.aborted = aborted;
	}
	public ConfigurationStatus getConfigurationStatus() {
		return configurationStatus;
	}
	public void setConfigurationStatus(ConfigurationStatus configurationStatus) {
		this.configurationStatus = configurationStatus;
	}
	
	/**
	 * Reads only the two flags, never configurationStatus, so a new no-argument instance with a
	 * null status returns true, while timeoutExpired set to true alone gives false.
	 */
	public boolean isSuccess() {
		return !aborted && !timeoutExpired;
	}
	
}
