package com.tordarel.server.web.gui;

/**
 * How callers of a data service authenticate, as offered in the data service detail: not at all
 * (public access) or by HTTP basic authentication.
 */
public enum AuthenticationType {

	/**
	 * BASIC means each request carries credentials in the HTTP Authorization header.
	 */
	NONE,
	BASIC;

}
