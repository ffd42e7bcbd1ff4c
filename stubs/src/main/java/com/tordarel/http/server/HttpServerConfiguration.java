/*
 * Stand-in for the maker's embedded HTTP server library: HttpServerConfiguration, what an embedded
 * server serves (servlets with their filters), on which port and host, with or without TLS and
 * CORS, and its timeouts.
 */
package com.tordarel.http.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class HttpServerConfiguration {

	private final List<ServletWrapper> servlets;
	private final SslConfiguration sslConfiguration;
	private final int port;
	private final Optional<Map<String, String>> corsParameters;
	private final String containerName;
	private String bindHost;
	private int sessionInactivityTimeout = 30 * 60;
	private long connectionIdleTimeout = -1;
	private boolean naming;

	/**
	 * @param servlets servlets to serve
	 * @param sslConfiguration TLS settings, null for plain HTTP
	 * @param port port to listen on, 0 for any free port
	 * @param corsParameters CORS filter parameters ("cors.allowed.origins", ...), empty for no CORS
	 * @param containerName name of the servlet container the server application runs in
	 */
	public HttpServerConfiguration(List<ServletWrapper> servlets, SslConfiguration sslConfiguration, int port,
			Optional<Map<String, String>> corsParameters, String containerName) {
		this.servlets = Collections.unmodifiableList(new ArrayList<>(servlets));
		this.sslConfiguration = sslConfiguration;
		this.port = port;
		this.corsParameters = corsParameters != null ? corsParameters : Optional.empty();
		this.containerName = containerName;
	}

	public List<ServletWrapper> getServlets() {
		return servlets;
	}

	public SslConfiguration getSslConfiguration() {
		return sslConfiguration;
	}

	public boolean isSsl() {
		return sslConfiguration != null;
	}

	public int getPort() {
		return port;
	}

	public Optional<Map<String, String>> getCorsParameters() {
		return corsParameters;
	}

	public String getContainerName() {
		return containerName;
	}

	/** @return the address to listen on, null for all */
	public String getBindHost() {
		return bindHost;
	}

	public void setBindHost(String bindHost) {
		this.bindHost = bindHost;
	}

	/** @return seconds of inactivity after which a session expires */
	public int getSessionInactivityTimeout() {
		return sessionInactivityTimeout;
	}

	public void setSessionInactivityTimeout(int seconds) {
		this.sessionInactivityTimeout = seconds;
	}

	/** @return milliseconds an idle connection is kept open, negative for the server's default */
	public long getConnectionIdleTimeout() {
		return connectionIdleTimeout;
	}

	public void setConnectionIdleTimeout(long millis) {
		this.connectionIdleTimeout = millis;
	}

	/** @return whether the server gives its servlets a JNDI naming context (java:comp/env) */
	public boolean isNaming() {
		return naming;
	}

	public void setNaming(boolean naming) {
		this.naming = naming;
	}
}
