package com.tordarel.server.filter;

import com.tordarel.server.utils.ClientTracker;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.ThreadContext;

/**
 * This filter obtains the IP address of the client by the HTTP request and puts it to {@link ClientTracker} for further use.
 */
public class ClientTrackingFilter extends HttpFilterBase {
	
	public static final String CLIENT_IP_KEY = "IP";

	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
		
		try {
			// Both thread-bound values are removed in finally, so a pooled thread never carries
			// one client's IP into the next request.
			String clientIpAddress = Utils.getClientAddress(req);
			ClientTracker.setIpAddress(clientIpAddress);
			ThreadContext.put(CLIENT_IP_KEY, clientIpAddress);
			// proceed down the filter chain
			chain.doFilter(req, resp);
		} finally {
			ThreadContext.remove(CLIENT_IP_KEY);
			ClientTracker.removeIpAddress();
		}
	}
	
}
