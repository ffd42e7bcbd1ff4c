package com.tordarel.server.dataservice.security;

import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.Serializable;

/**
 * State of one HTTPS connector (SSL configuration) on a cluster node: whether it is enabled and
 * running, on which port, and the outcome of its last start and stop. Sent between cluster
 * nodes inside the node info.
 */
public class SslConfigurationStatus implements Serializable {

	/**
	 * Instances travel between cluster nodes, so this value has to change whenever the serialized
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private boolean enabled;
	private boolean running;
	/**
	 * Port of the connector as this node reports it, kept alongside the enabled and running flags.
	 */
	private int port;
	/**
	 * Both responses stay null until the connector is started or stopped; the failure checks below
	 * then report false.
	 */
	private Response<SslConfiguration> enableResponse;
	private Response<SslConfiguration> disableResponse;

	/** Id of the SSL configuration. */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Id of the SSL configuration whose state this is, the key under which the GUI's connector
	 * monitor files the state of each node (same value as {@link #getId()}).
	 */
	public long getLastUpdated() {
		return id;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/** Messages of the last start of the connector, or null when it was not started. */
	public Response<SslConfiguration> getEnableResponse() {
		return enableResponse;
	}

	public void setEnableResponse(Response<SslConfiguration> enableResponse) {
		this.enableResponse = enableResponse;
	}

	/** Messages of the last stop of the connector, or null when it was not stopped. */
	public Response<SslConfiguration> getDisableResponse() {
		return disableResponse;
	}

	public void setDisableResponse(Response<SslConfiguration> disableResponse) {
		this.disableResponse = disableResponse;
	}

	/** Whether the last start of the connector reported an error. */
	public boolean isEnableFailed() {
		// A connector that was never started counts as not failed, so this never throws on a null
		// response.
		return enableResponse != null && enableResponse.isError();
	}

	/** Whether the last stop of the connector reported an error. */
	public boolean isDisableFailed() {
		return disableResponse != null && disableResponse.isError();
	}
}
