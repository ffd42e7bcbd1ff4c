package com.tordarel.server.filter;

import com.tordarel.server.security.HttpAuthenticator;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet filter that passes the request on only if the
 * {@link HttpAuthenticator} accepts its authentication. It also provides
 * helpers for storing and reading the user's authentication token.
 */
public class AuthenticationFilter extends AbstractHttpFilter {

	private static final Logger LOG = Logger.getLogger(AuthenticationFilter.class);
	
	/**
	 * Name of request attribute to which the authentication token is stored.
	 */
	public static final String REQUEST_TOKEN_ATTR = "sToken";
	
	/**
	 * Name of attribute in which the authentication token for the user is held
	 * in a session.
	 */
	public static final String TOKEN_ATTR = "sToken";
	
	public static final String SESSION_TOKEN_ATTR = "sessionToken";
	public static final String REQUESTED_URL_ATTR = "clover.requestedUrl";
	
	/**
	 * Returns authentication token stored in {@code sToken} request attribute.
	 * 
	 * @param request
	 * @return session token
	 */
	public static String getSessionToken(HttpServletRequest request) {
		Object token = request.getAttribute(REQUEST_TOKEN_ATTR);
		return (token != null) ? token.toString() : null;
	}
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		// When the check fails, the chain is not called. The authenticator is expected to have
		// written the response itself.
		if (getAuthenticator().checkAuthentication(request, response)) {
			chain.doFilter(request, response);
		}
		
	}
	
	/**
	 * Stores session token identified by given key to request attribute with
	 * name {@code sToken}. If given flag is true, then it also stores it to the
	 * HTTP session.
	 * 
	 * @param request
	 * @param key
	 * @param writeSession whether given key should be also stored in the
	 * session
	 */
	public static void storeSessionToken(HttpServletRequest request, String key, boolean writeSession) {
		// A null key is ignored, so an existing token is never cleared through this method.
		if (key != null) {
			request.setAttribute(REQUEST_TOKEN_ATTR, key);
			
			if (writeSession) {
				try {
					// getSession() creates a session if none exists. It throws
					// IllegalStateException once the response is committed, which is logged and
					// otherwise ignored.
					request.getSession().setAttribute(TOKEN_ATTR, key);
				} catch (IllegalStateException e) {
					LOG.warn("Could not access HTTP session", e);
				}
			}
		}
	}
	
	public static String getSessionTokenFromSession(HttpServletRequest request) {
		try {
			// getSession(false) does not create a session. A missing session yields null.
			return getSessionToken(request.getSession(false));
		} catch (IllegalStateException e) {
			LOG.warn("Could not access HTTP session", e);
			
			return null;
		}
	}
	
	public static String getSessionToken(HttpSession session) {
		if (session != null) {
			Object token = session.getAttribute(TOKEN_ATTR);
			if (token != null) {
				return token.toString();
			}
		}
		return null;
	}
	
	private HttpAuthenticator getAuthenticator() {
		return getContextBean("httpAuthenticator", HttpAuthenticator.class);
	}
	
}
