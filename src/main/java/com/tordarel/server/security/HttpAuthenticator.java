package com.tordarel.server.security;

import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authenticates plain HTTP requests (Simple HTTP API, data services, WebDAV and the like), bean
 * "httpAuthenticator". A request passes with a valid session token in its "sToken" request
 * attribute or HTTP session, or with HTTP Basic credentials of a server user (a session is then
 * opened and its token stored in the request and the session). Otherwise the response is 401
 * with a Basic challenge.
 */
public class HttpAuthenticator {

	private static final String BASIC = "Basic ";

	private SecurityService security;
	private String realm = "Server";

	/**
	 * @return true when the request is authenticated; false when the 401 response has been sent
	 */
	public boolean checkAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The token in the request attribute takes precedence over the one in the HTTP session.
		String token = AuthenticationFilter.getSessionToken(request);
		if (token == null) {
			token = AuthenticationFilter.getSessionTokenFromSession(request);
		}
		if (token != null && security.isSessionTokenValid(token)) {
			AuthenticationFilter.storeSessionToken(request, token, false);
			return true;
		}
		String header = request.getHeader("Authorization");
		// The scheme matches case-insensitively, so "basic ..." is accepted too.
		if (header != null && header.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
			String decoded;
			try {
				decoded = new String(Base64.getDecoder().decode(header.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// Malformed Base64 becomes an empty string, which has no colon and so ends in the
				// 401 challenge.
				decoded = "";
			}
			int colon = decoded.indexOf(':');
			// The user name must not be empty. Only the first colon splits, so "ann:a:b" gives
			// user "ann" with password "a:b".
			if (colon > 0) {
				try {
					String newToken = security.login(decoded.substring(0, colon), decoded.substring(colon + 1), Utils.getClientAddress(request));
					AuthenticationFilter.storeSessionToken(request, newToken, true);
					return true;
				} catch (CloverSecurityException e) {
					// falls through to the challenge
				}
			}
		}
		// charset="UTF-8" matches the UTF-8 decoding of the credentials above.
		response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\", charset=\"UTF-8\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
}
