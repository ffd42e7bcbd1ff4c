package com.tordarel.server.facade.api.resp;

import java.io.Serializable;

/**
 * Where the data services are served: the scheme and port of the connector (the default one or an
 * SSL connector) and the servlet paths of the services and of their documentation.
 */
public class RestJobPathInfo implements Serializable {

	private static final long serialVersionUID = 4820367743561196391L;

	private final String scheme;
	private final int port;
	private final String servletPath;
	private final String docServletPath;

	public RestJobPathInfo(String scheme, int port, String servletPath, String docServletPath) {
		this.scheme = scheme;
		this.port = port;
		this.servletPath = servletPath;
		this.docServletPath = docServletPath;
	}

	public String getScheme() {
		return scheme;
	}

	public int getPort() {
		return port;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getDocServletPath() {
		return docServletPath;
	}

	@Override
	public String toString() {
		return scheme + "://*:" + port + servletPath;
	}
}
