/*
 * Servlet filter that lets a request through only when its node API token header verifies and
 * yields the same timestamp as the timestamp header, the pair set by AuthenticatedRequestExecutor.
 * The Spring web application context is looked up lazily on the first request, using the
 * FilterConfig saved in init, and the security bean is fetched from it on every request. Rejected
 * requests get status 401 with no body and never reach the rest of the chain.
 */
package com.tordarel.server.cluster.nodeapi;

import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.security.SecurityService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * This servlet filter checks the node API token in each request.
 * The token is expected as special header, and must match current timestamp header. 
 * 
 */
public class NodeApiTokenFilter implements Filter {
    private static Logger log = Logger.getLogger(NodeApiTokenFilter.class);
    public static final String NODE_API_TOKEN_HEADER = "nodeapiToken";
    public static final String TIMESTAMP_HEADER = "timestamp";
    public static final String SENDER_NODE_ID_HEADER = "senderNodeId";
    private FilterConfig filterConfig = null;
    private WebApplicationContext appContext = null;
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    	// Needs init to have run first, since initAppContext reads the servlet context from
    	// filterConfig.
    	if (appContext == null) {
    		initAppContext();
    	}
        SecurityService security = (SecurityService) appContext.getBean("security");    	
    	HttpServletRequest httpRequest = (HttpServletRequest) request;
    	HttpServletResponse httpResponse = (HttpServletResponse) response;
    	
    	// obtain token
    	String token = httpRequest.getHeader(NODE_API_TOKEN_HEADER);
    	// obtain timestamp
    	String currentTimestamp = httpRequest.getHeader(TIMESTAMP_HEADER);
    	String tokenTimestamp = null;
    	try {
    		// verifyClusterToken returns the timestamp the token was made from; a
    		// CloverSecurityException instead ends the request with 401.
    		tokenTimestamp = security.verifyClusterToken(token);
    	} catch (CloverSecurityException e) {
    	    log.trace(e);
    	    // authentication failed
    	    httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    	    return;
    	}
    	// The comparison is an exact string match, so a missing timestamp header (null) is
    	// rejected, and so is one that differs in any character, e.g. "1700" against "01700".
    	if (tokenTimestamp == null || (!tokenTimestamp.equals(currentTimestamp))) {
    	    // authentication failed
    	    log.trace("Invalid nodeapiToken " + tokenTimestamp);
    	    httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    	    return;
    	}
    	
    	// authentication succeed
    	chain.doFilter(request, response);
    	return;
    }

    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }
    
    /**
     * On failure the cause is logged and rethrown as a ServletException, leaving appContext null,
     * so the next request tries the lookup again.
     */
    public void initAppContext() throws ServletException {
        try {
            appContext = WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());
        } catch(Exception cause) {
            log.error("servlet", cause);
            throw new ServletException(cause);
        }
    }

    @Override
    public void destroy() {
    }
}
