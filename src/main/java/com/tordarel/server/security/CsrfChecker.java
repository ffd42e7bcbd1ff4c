package com.tordarel.server.security;

import com.tordarel.server.facade.api.ServerFacade;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Protects against CSRF attacks. When the protection is enabled, a request is accepted only if it carries
 * the "X-Requested-By" header or a CSRF token matching the one stored in the session.
 */
public class CsrfChecker {
	
	public interface CsrfTokenProvider {
		public String getToken();
	}
	
	public static final String BEAN_NAME = "csrfChecker";
	private final static String CSRF_PROTECTION_HEADER = "X-Requested-By";
	
	private ServerFacade serverFacade;
	private Boolean csrfProtectionEnabled;

	/**
	 * @return false if request is invalid from perspective of CSRF protection. Otherwise returns true.
	 */
	public boolean isRequestValid(HttpServletRequest request) throws IOException, ServletException {
		return isRequestValid(request, null);
	}
	
	/**
	 * @return false if request is invalid from perspective of CSRF protection. Otherwise returns true.
	 */
	public boolean isRequestValid(HttpServletRequest request, CsrfTokenProvider csrfTokenProvider) throws IOException, ServletException {
		// When protection is on, either the header or a matching session token is enough; the
		// header is checked first, so the token check is skipped when the header is present.
		if (isCsrfProtectionEnabled() && request.getHeader(CSRF_PROTECTION_HEADER) == null && !hasValidCsrfToken(request, csrfTokenProvider)) {
			return false;
		}
		
		return true;
	}
	
	private boolean hasValidCsrfToken(HttpServletRequest request, CsrfTokenProvider csrfTokenProvider) {
		String requestCsrfToken;
		// A provider, when given, takes the place of the request parameter as the token source.
		if (csrfTokenProvider != null) {
			requestCsrfToken = csrfTokenProvider.getToken();				
		} else {
			requestCsrfToken = request.getParameter("csrftoken");
		}
		
		if (requestCsrfToken == null) {
			return false;
		}
		
        // Passing false avoids creating a session; a new session has no stored token, so it could
        // never match.
        HttpSession session = request.getSession(false);
		
		if (session != null) {
			Object sessionCsrfToken = session.getAttribute("csrftoken");
			// A missing session attribute gives false, because equals on a non-null string with
			// null is false.
			return requestCsrfToken.equals(sessionCsrfToken);
		}
		return false;
	}
	
	private boolean isCsrfProtectionEnabled() {
		// The setting is read once and kept for the life of the bean, so later config changes are
		// not picked up.
		if (csrfProtectionEnabled == null) {
			// A missing property parses as false, which leaves protection off.
			csrfProtectionEnabled = Boolean.parseBoolean(serverFacade.getConfigProperties().get("security.csrf.protection.enabled"));
		}
		return csrfProtectionEnabled;
	}
	
	@Resource
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}
}
