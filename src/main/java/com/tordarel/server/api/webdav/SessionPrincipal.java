/*
 * Principal holding a session token, which is also returned as its name; the sandbox store's begin
 * accepts only this type.
 */
package com.tordarel.server.api.webdav;

import java.security.Principal;

public class SessionPrincipal implements Principal {

	private String sessionToken;

	public SessionPrincipal(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	@Override
	public String getName() {
		return this.sessionToken;
	}
}
