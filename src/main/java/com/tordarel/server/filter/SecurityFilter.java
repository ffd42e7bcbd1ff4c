/*
 * Restricts HTTP methods by path: servlet paths starting with "/upload" accept only PUT, and all
 * other paths accept only GET and POST. Any other method gets a 405 response. A request that is
 * not rejected has X-Frame-Options set to DENY before it continues down the chain.
 */
package com.tordarel.server.filter;

import com.tordarel.server.utils.http.HttpErrorResponder;
import com.tordarel.server.worker.commons.filter.HttpFilterBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter extends HttpFilterBase {
    private static final List<String> allowedMethods = Arrays.asList("GET", "POST");
    private static final String UPLOAD_PATH = "/upload";
    private static final List<String> uploadMethods = Arrays.asList("PUT");
    
    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    	// This is a plain prefix test, so "/uploads" also counts as an upload path. Method names
    	// are compared case-sensitively, so "get" is rejected.
    	if (request.getServletPath().startsWith(UPLOAD_PATH)) {
	        if (!uploadMethods.contains(request.getMethod())) {
	            HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method Not Allowed");
	        }
    	} else {
	    	if (!allowedMethods.contains(request.getMethod())) {
	    		HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Method Not Allowed");
	        }
    	}
        // The rejection branches do not return; this check is what stops the chain, so it depends
        // on sendError having committed the response.
        if (response.isCommitted()) {
        	return;
        }

        response.setHeader("X-Frame-Options", "DENY");
        chain.doFilter(request, response);
    }    
    
}
