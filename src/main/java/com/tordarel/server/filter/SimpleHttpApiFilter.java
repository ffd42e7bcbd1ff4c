/*
 * Passes requests on only when the config property "http.api.enabled" parses as true; otherwise it
 * answers 404 with no message. The property is read on every request, so a change to the
 * configuration applies to the next request.
 */
package com.tordarel.server.filter;

import com.tordarel.server.utils.http.HttpErrorResponder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleHttpApiFilter extends AbstractHttpFilter {

	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Boolean.parseBoolean is true only for "true", ignoring case, so a missing property or
		// any other value disables the API.
		if (Boolean.parseBoolean(getServerFacade().getConfigProperties().get("http.api.enabled"))) {
			chain.doFilter(request, response);
		} else {
			HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_NOT_FOUND, null);
		}
	}

}
