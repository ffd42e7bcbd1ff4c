/*
 * Wraps a servlet request so that getUserPrincipal returns a principal supplied by the caller
 * rather than the container's, and setUserPrincipal can replace it later.
 */
package com.tordarel.server.api.webdav;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class PrincipalRequest extends HttpServletRequestWrapper {

	private Principal principal;

	public PrincipalRequest(HttpServletRequest request, Principal principal) {
		super(request);
		this.principal = principal;
	}

	@Override
	public Principal getUserPrincipal() {
		return principal;
	}

	public void setUserPrincipal(Principal principal) {
		this.principal = principal;
	}
}
