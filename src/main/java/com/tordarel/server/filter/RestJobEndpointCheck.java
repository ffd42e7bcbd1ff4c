/*
 * Lets a request continue only when the data-service job manager reports an endpoint for its
 * servlet path and path info on the request's SSL connector; otherwise it answers 404. Unlike the
 * doc check, a blank or "/" path info gets no exemption here. The connector id is read from a
 * request attribute and is null when the attribute is missing or not a Long.
 */
package com.tordarel.server.filter;

import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.dataservice.DataServiceUri;
import com.tordarel.server.utils.http.HttpErrorResponder;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestJobEndpointCheck extends AbstractHttpFilter {

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (isEndpointAllowed(request)) {
	       	chain.doFilter(request, response);
        } else {
        	HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_NOT_FOUND, "Not Found");
        }
	}

	/**
	 * Builds the data-service URI from the servlet path plus path info; the result decides between
	 * passing the request on and sending 404.
	 */
	private boolean isEndpointAllowed(HttpServletRequest request) {
		Long sslConnectorId = null;
		if (request.getAttribute("tordarel.server.sslConnectorId") instanceof Long) {
			sslConnectorId = (Long) request.getAttribute("tordarel.server.sslConnectorId");
		}
		DataServiceUri dataServiceUri = new DataServiceUri(request.getServletPath(), request.getPathInfo());
		return getJobManager().hasEndpointForSsl(dataServiceUri, sslConnectorId);
	}
	
	private DataServiceJobManager getJobManager() {
		// The job manager bean is fetched by name on each request.
		return getContextBean("dataServiceJobManager", DataServiceJobManager.class);
	}
}
