/*
 * Answers 404 for a request to a data-service endpoint that the job manager does not know for the
 * request's SSL connector. The exceptions are path info that is blank or exactly "/", which always
 * pass. The connector id comes from a request attribute and is left null when the attribute is
 * absent or not a Long. Every other request continues down the filter chain.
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

import org.jetel.util.string.UnicodeBlanks;

public class RestJobDocCheck extends AbstractHttpFilter {

	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		Long sslConnectorId = null;

		// The attribute is optional; a null id is passed to the job manager when it is missing.
		if (request.getAttribute("tordarel.server.sslConnectorId") instanceof Long) {
			sslConnectorId = (Long) request.getAttribute("tordarel.server.sslConnectorId");
		}
		DataServiceUri dataServiceUri = new DataServiceUri(request.getServletPath(), request.getPathInfo());
        // A blank or root path info short-circuits the condition, so the job manager is not
        // consulted for those requests.
        if (!"/".equals(request.getPathInfo()) && !UnicodeBlanks.isBlank(request.getPathInfo()) &&
        		!getJobManager().hasEndpointForSsl(dataServiceUri, sslConnectorId)) {
        	
        	HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_NOT_FOUND, "Not Found");
        } else {
        	chain.doFilter(request, response);
        }
	}
	
	private DataServiceJobManager getJobManager() {
		// The job manager bean is looked up by name on every call rather than held in a field.
		return getContextBean("dataServiceJobManager", DataServiceJobManager.class);
	}
}
