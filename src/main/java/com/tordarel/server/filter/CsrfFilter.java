/*
 * Passes a request down the chain only when the csrfChecker bean from the Spring context accepts
 * it; otherwise it answers 400 Bad Request and the chain is not called.
 */
package com.tordarel.server.filter;

import com.tordarel.server.security.CsrfChecker;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Applies CSRF validation to ALL servlet requests passing through this filter.
 */
public class CsrfFilter extends AbstractHttpFilter {
	
	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
		
		if (getCsrfChecker().isRequestValid(req)) {
			chain.doFilter(req, resp);
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}
		
	}
	
	/**
	 * Looked up on every request, not cached.
	 */
	private CsrfChecker getCsrfChecker() {
		return getContextBean("csrfChecker", CsrfChecker.class);
	}
}
