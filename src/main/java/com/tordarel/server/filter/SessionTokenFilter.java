package com.tordarel.server.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the session token of the HTTP session on to the {@code sToken} request attribute that the
 * page and session endpoints read (AuthenticationFilter.getSessionToken), without refusing a
 * request that has none: those endpoints answer an anonymous user themselves (the login page, the
 * anonymous Data App, the redirect of a logout).
 */
public class SessionTokenFilter extends AbstractHttpFilter {

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// A token already set on the request is kept; otherwise the session's token is copied,
		// which may be null, and the request continues either way.
		if (AuthenticationFilter.getSessionToken(request) == null) {
			AuthenticationFilter.storeSessionToken(request, AuthenticationFilter.getSessionTokenFromSession(request), false);
		}
		chain.doFilter(request, response);
	}

}
