/*
 * A server exception that keeps an authenticate header value beside its message. The thrower
 * supplies the value, and getAuthenticateHeader returns it unchanged.
 */
package com.tordarel.server.facade.api.exceptions;

public class DigestAuthSecurityException extends CloverServerException {

	private static final long serialVersionUID = 2760553141800482416L;

	private String authenticateHeader;
	
	
	public DigestAuthSecurityException(String message, String authenticateHeader) {
		super(message); 
		this.authenticateHeader = authenticateHeader;
	}

	/**
	 * @return the authenticateHeader
	 */
	public String getAuthenticateHeader() {
		return authenticateHeader;
	}
}
