/*
 * Transaction built by the sandbox store's begin, pairing the principal with its session token,
 * which the store's file operations read for each facade call.
 */
package com.tordarel.server.api.webdav;

import java.security.Principal;

import net.sf.webdav.ITransaction;

public class SessionTransaction implements ITransaction {

	Principal principal;
	String sessionToken;

	public SessionTransaction(Principal principal, String sessionToken) {
		this.principal = principal;
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public Principal getPrincipal() {
		return principal;
	}
}
