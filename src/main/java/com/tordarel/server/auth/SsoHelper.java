package com.tordarel.server.auth;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.security.AuthType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SsoHelper {
	
	/**
	 * Store the URL requested by user for later redirection.
	 */
	public static void storeRequestedUrl(HttpServletRequest request) {
		// getSession may create a session; the URI alone is stored, so query parameters are not
		// kept for the redirect.
		try {
			request.getSession().setAttribute("clover.requestedUrl", request.getRequestURI());
		} catch (IllegalStateException e) {
			// session not available - nothing to store
		}
	}
	
	/**
	 * Determines whether automatic login via other protocol (e.g. SAML SSO) is possible and not disabled by {@link SamlServlet#NO_SSO_PARAM} param. 
	 */
	public static boolean isSsoEnabled(HttpServletRequest request) {
		// Only the presence of noSSO counts; any value, even empty, disables automatic SSO.
		if (request.getParameterMap().containsKey(SamlServlet.NO_SSO_PARAM)) {
			return false;
		}

		HttpSession session = request.getSession(false);
		// A session flag wins over the configured domain list, which is checked only when the flag
		// is missing or not true.
		if (session != null && Boolean.TRUE.equals(session.getAttribute(SamlServlet.SAML_SUPPORTED_ATTR))) {
			return true;
		}
		return isSsoAllowedByDomain();
	}
	
	private static boolean isSsoAllowedByDomain() {
		ServerConfiguration config = ServerConfiguration.getInstance();
		// An empty property gives a list without SAML, so SSO stays off unless it is explicitly
		// allowed.
		String domainsStr = config.getProperty("security.authentication.allowed_domains", "");
		return AuthType.parseList(domainsStr).contains(AuthType.SAML);
	}

}
