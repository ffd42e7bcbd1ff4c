package com.tordarel.server.dataservice.security;

/**
 * Health of an HTTPS connector as the GUI shows it: the problems found with its configuration and
 * reported by the cluster nodes running it. It is healthy while it holds no error message.
 */
public class SslConnectorHealth extends com.tordarel.server.worker.commons.facade.api.Response<Void> {

	private static final long serialVersionUID = 1L;

	/**
	 * A new instance holds no messages and so starts out healthy.
	 */
	public SslConnectorHealth() {
	}
}
