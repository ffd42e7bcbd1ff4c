/*
 * Serves three SAML 2.0 service-provider endpoints, picked by servlet path: login, logout and
 * metadata. Login first redirects the browser to the identity provider. The returning SAMLResponse
 * is checked by the toolkit's Auth and turned into a server session token by the security service,
 * while the name ID, session index and qualifiers are kept in the HTTP session. Logout later reads
 * those same attributes to build the logout request for the IdP, or matches the session indexes of
 * an IdP-sent logout request against them before ending the local session. Each handler gets its
 * settings through getSamlConfiguration, which fails when no samlConfiguration bean exists.
 */
package com.tordarel.server.auth;

import com.tordarel.server.Msg;
import com.tordarel.server.api.sandbox.AbstractClusterServlet;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.security.SamlConfiguration;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Provides user authentication using SAML v2.0 protocol.
 */
public class SamlServlet extends AbstractClusterServlet {

	private static final long serialVersionUID = 1L;
	
	private static final Logger LOG = Logger.getLogger(SamlServlet.class);
	
	/**
	 * Servlet paths compared exactly in handleRequest; a request under any other path is left
	 * without any handling here.
	 */
	public static final String LOGIN_PATH = "/saml/login";
	public static final String LOGOUT_PATH = "/saml/logout";
	public static final String METADATA_PATH = "/saml/metadata";
	
	/**
	 * Presence of "noSSO" parameter in a request indicates that automatic login via SAML SSO is disabled.
	 */
	public static final String NO_SSO_PARAM = "noSSO";
	
	/**
	 * Session attribute telling whether SAML is supported - it enables automatic login via SAML SSO. 
	 */
	public static final String SAML_SUPPORTED_ATTR = "saml.samlSupported";
	
	private static final String LOGIN_PAGE = "/gui/login.jsf";
	private static final String DESIGNER_LOGIN_PAGE = "/gui/designer_login.jsp";
	
	/** Name ID of SAML user - from last SAML authentication */
	private static final String NAME_ID_ATTR = "saml.nameId";
	
	/** Name ID format of SAML user - from last SAML authentication */
	private static final String NAME_ID_FORMAT_ATTR = "saml.nameIdFormat";
	
	/**
	 * Optional NameID qualifiers from the last SAML authentication, stored only when the response
	 * carried them and passed back to the IdP on logout.
	 */
	private static final String NAME_ID_NAME_QUALIFIER_ATTR = "saml.nameIdNameQualifier";
	private static final String NAME_ID_SP_NAME_QUALIFIER_ATTR = "saml.nameIdSPNameQualifier";
	
	/**
	 * Session index of SAML user session - from last SAML authentication.
	 */
	private static final String SESSION_INDEX_ATTR = "saml.sessionIndex";
	
	/**
	 * SAMLRequest and SAMLResponse decide which branch handleLogin and handleLogout take;
	 * sessionInfoCookie and forceAuthn are checked only for presence, never for their value.
	 */
	private static final String SAML_REQUEST_PARAM = "SAMLRequest";
	private static final String SAML_RESPONSE_PARAM = "SAMLResponse";
	private static final String SESSION_INFO_COOKIE_PARAM = "sessionInfoCookie";
	private static final String FORCE_AUTHN_PARAM = "forceAuthn";
	
	/** Session token cookie name */
	private static final String SESSION_TOKEN_COOKIE = "sessionToken";
	
	/** Session user name cookie name */
	private static final String SESSION_USER_NAME_COOKIE = "sessionUserName";
	
	/**
	 * Session flag set when the login request asked for session info cookies; it is read once
	 * after a successful response and then removed.
	 */
	private static final String SESSION_INFO_COOKIE_REQUESTED_ATTR = "saml.sessionInfoCookieRequested";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handleRequest(req, resp);
	}
	
	/**
	 * GET and POST both end here, since SAML messages can arrive by either the HTTP-Redirect or
	 * the HTTP-POST binding.
	 */
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (LOGIN_PATH.equals(req.getServletPath())) {
			handleLogin(req, resp);
		} else if (LOGOUT_PATH.equals(req.getServletPath())) {
			handleLogout(req, resp);
		} else if (METADATA_PATH.equals(req.getServletPath())) {
			handleMetadata(req, resp);
		}
	}

	/**
	 * Works in two phases: without a SAMLResponse parameter it starts login by redirecting to the
	 * IdP; with one it validates the response and logs the user in.
	 */
	private void handleLogin(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean processedResponse = req.getParameter(SAML_RESPONSE_PARAM) != null;
		if (!processedResponse) {
			// send login request
			try {
				Auth auth = new Auth(getSamlConfiguration().getSamlSettings(), req, resp);
				// The flag must be kept in the session because the IdP's answer arrives as a
				// separate request, where this parameter is no longer present.
				if (req.getParameter(SESSION_INFO_COOKIE_PARAM) != null) {
					req.getSession().setAttribute(SESSION_INFO_COOKIE_REQUESTED_ATTR, true);
				}
				String forceAuthn = req.getParameter(FORCE_AUTHN_PARAM);
				if (forceAuthn != null) {
					// Presence alone of forceAuthn, whatever its value, even empty, selects this
					// call with forced authentication instead of the plain login.
					auth.login(null, true, false, true);
				} else {
					auth.login();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Sending SAML login request (redirect)");
					LOG.debug(auth.getLastRequestXML());
				}
				// The toolkit has already written the redirect to the response, so nothing more is
				// sent.
				return;
			} catch (SamlNotConfiguredException samlEx) {
				// Missing configuration is logged at info level without a stack trace, and the
				// thrown exception carries no cause.
				LOG.info(samlEx.getMessage());
				throw new ServletException("Login refused. SAML protocol is not configured.");
			} catch (SettingsException e) {
				String message = describeSettingsError(e);
				LOG.error(message);
				throw new ServletException(message, e);
			}
		} else {
			// process login response
			try {
				Auth auth = new Auth(getSamlConfiguration().getSamlSettings(), req, resp);
				auth.processResponse();
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML login response received");
					LOG.debug(auth.getLastResponseXML());
				}
				// The security service turns the validated Auth into a login; a successful
				// Response carries the new session token as its bean.
				Response loginResponse = getSecurityService().samlLogin(auth, Utils.getClientAddress(req));
				if (loginResponse.isOk() && loginResponse.getBean() != null) {
					// login succeeded
					String sessionToken = (String) loginResponse.getBean();
					AuthenticationFilter.storeSessionToken(req, sessionToken, true);
					HttpSession session = req.getSession();
					// The id changes but the session object stays the same, so the attributes set
					// next remain reachable, while an id issued before authentication is no longer
					// valid.
					req.changeSessionId();
					// store SAML session info (needed for logout) in session
					session.setAttribute(NAME_ID_ATTR, auth.getNameId());
					session.setAttribute(SESSION_INDEX_ATTR, auth.getSessionIndex());
					// Optional values are stored only when present, so getSessionAttribute yields
					// null for them at logout.
					if (auth.getNameIdFormat() != null) {
						session.setAttribute(NAME_ID_FORMAT_ATTR, auth.getNameIdFormat());
					}
					if (auth.getNameIdNameQualifier() != null) {
						session.setAttribute(NAME_ID_NAME_QUALIFIER_ATTR, auth.getNameIdNameQualifier());
					}
					if (auth.getNameIdSPNameQualifier() != null) {
						session.setAttribute(NAME_ID_SP_NAME_QUALIFIER_ATTR, auth.getNameIdSPNameQualifier());
					}
					
					// Redirect priority: the URL saved by SsoHelper.storeRequestedUrl, then the
					// Designer login page when cookies were requested, otherwise the GUI login
					// page.
					Object requestedUrl = session.getAttribute("clover.requestedUrl");
					if (requestedUrl != null) {
						session.removeAttribute("clover.requestedUrl");
						resp.sendRedirect(requestedUrl.toString());
					} else if (Boolean.TRUE.equals(session.getAttribute(SESSION_INFO_COOKIE_REQUESTED_ATTR))) {
						session.removeAttribute(SESSION_INFO_COOKIE_REQUESTED_ATTR);
						// store session token in cookie for the Designer
						resp.addCookie(new Cookie(SESSION_TOKEN_COOKIE, sessionToken));
						// Cookies are added before sendRedirect because headers cannot change once
						// the response is committed.
						resp.addCookie(new Cookie(SESSION_USER_NAME_COOKIE, auth.getNameId()));
						resp.sendRedirect(req.getContextPath() + DESIGNER_LOGIN_PAGE);
					} else {
						resp.sendRedirect(req.getContextPath() + LOGIN_PAGE);
					}
				} else {
					// A failed response or a null token becomes a CloverSecurityException, which
					// the generic catch below wraps in a ServletException.
					throw new CloverSecurityException("SAML login failed - " + Msg.getMsg(loginResponse.getMessages()));
				}
			} catch (SettingsException e) {
				String message = describeSettingsError(e);
				LOG.error("Could not process SAML login response. " + message, e);
				throw new ServletException(message, e);
			} catch (IOException | ServletException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Three cases by parameter: a SAMLResponse is the IdP's answer to our logout, a SAMLRequest is
	 * an IdP-initiated logout, and neither means the user starts a logout here.
	 */
	private void handleLogout(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			if (req.getParameter(SAML_RESPONSE_PARAM) != null) {
				// process logout response, only stops local session
				Auth auth = new Auth(getSamlConfiguration().getSamlSettings(), req, resp);

				auth.processSLO();
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML logout response received");
					LOG.debug(auth.getLastResponseXML());
				}
				if (auth.getErrors().isEmpty()) {
					// getSession(false) avoids creating a session only to invalidate it;
					// invalidateSession accepts null.
					invalidateSession(req.getSession(false));
					resp.sendRedirect(req.getContextPath() + LOGIN_PAGE);
				} else {
					String errorMessage = "Invalid SAML logout response - " + describeAuthErrors(auth);
					LOG.error(errorMessage);
					throw new ServletException(errorMessage);
				}
			} else if (req.getParameter(SAML_REQUEST_PARAM) != null) {
				// process logout request - stop local session
				SamlConfiguration samlConfig = getSamlConfiguration();
				// When the configuration says not to answer the IdP, sendRedirect becomes a no-op,
				// so processSLO cannot redirect the browser with a logout response.
				if (!samlConfig.isSendLogoutResponse()) {
					// do not send logout response to IdP
					resp = new HttpServletResponseWrapper(resp) {
						@Override
						public void sendRedirect(String location) throws IOException {
						}
					};
				}
				Auth auth = new Auth(samlConfig.getSamlSettings(), req, resp);
				// Passing true keeps the toolkit from touching the HTTP session, leaving the
				// decision whether to invalidate it to the checks below.
				auth.processSLO(true, null);
				if (LOG.isDebugEnabled()) {
					LOG.debug("SAML logout request received");
					LOG.debug(auth.getLastRequestXML());
				}
				if (auth.getErrors().isEmpty()) {
					HttpSession session = req.getSession(false);
					if (session != null) {
						List<String> reqSessionIndexes = LogoutRequest.getSessionIndexes(auth.getLastRequestXML());
						// Only a request naming the session index stored at login ends this
						// session, so a logout for another SSO session leaves it running;
						// getSessionAttribute converts the stored value to a string for the
						// comparison.
						if (reqSessionIndexes.contains(getSessionAttribute(session, SESSION_INDEX_ATTR))) {
							invalidateSession(session);
						} else {
							LOG.warn("Received SAML logout request, but invalidated SSO session is not bound to local HTTP session, ignoring the request");
						}
					} else {
						LOG.warn("Received SAML logout request, but local HTTP session does not exist anymore, ignoring the request");
					}
				} else {
					String errorMessage = "Invalid SAML logout request - " + describeAuthErrors(auth);
					LOG.error(errorMessage);
					throw new ServletException(errorMessage);
				}
			} else {
				// stop both local and SSO session, send logout request to IdP
				Saml2Settings samlSettings = getSamlConfiguration().getSamlSettings();
				// Checked first, since without an IdP logout URL there is nowhere to send the
				// request.
				if (samlSettings.getIdpSingleLogoutServiceUrl() == null) {
					String errormsg = "Invalid SAML configuration - missing SSO logout URL";
					LOG.error(errormsg);
					throw new ServletException(errormsg);
				}
				Auth auth = new Auth(samlSettings, req, resp);
				// A new empty session is created if none exists, and it then fails the index check
				// below.
				HttpSession session = req.getSession();
				String sessionIndex = getSessionAttribute(session, SESSION_INDEX_ATTR);
				if (sessionIndex == null) {
					throw new CloverSecurityException("No SAML session index to logout");
				}
				// All identifiers come from the values saved in handleLogin; the toolkit writes
				// the redirect to the IdP into the response.
				auth.logout(null, getSessionAttribute(session, NAME_ID_ATTR), sessionIndex, false,
						getSessionAttribute(session, NAME_ID_FORMAT_ATTR), 
						getSessionAttribute(session, NAME_ID_NAME_QUALIFIER_ATTR),
						getSessionAttribute(session, NAME_ID_SP_NAME_QUALIFIER_ATTR));

				if (LOG.isDebugEnabled()) {
					LOG.debug("Sending SAML logout request (redirect)");
					LOG.debug(auth.getLastRequestXML());
				}
				// gets redirected to the IdP, local session is not needed anymore
				LOG.info("Invalidating local HTTP session before sending SAML logout request");
				// The local session ends right away; if the IdP later answers through the first
				// branch, invalidateSession simply receives null.
				invalidateSession(session);
			}
		} catch (ServletException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * Builds fresh settings from the raw map with SP-only validation, so metadata can be produced
	 * without complete IdP values; valid metadata is returned as XML, otherwise the reasons are
	 * listed as plain text.
	 */
	private void handleMetadata(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Request for SAML service provider metadata from " + Utils.getClientAddress(req));
			}
			Saml2Settings samlSettings = new SettingsBuilder().fromValues(getSamlConfiguration().getSettingsMap()).build();
			samlSettings.setSPValidationOnly(true);
			String metadata = samlSettings.getSPMetadata();
			if (LOG.isDebugEnabled()) {
				LOG.debug("SAML service provider metadata:");
				LOG.debug(metadata);
			}
			List<String> invalidReasons = Saml2Settings.validateMetadata(metadata);
			if (invalidReasons.isEmpty()) {
				resp.setContentType("application/xml");
				PrintWriter writer = resp.getWriter();
				writer.print(metadata);
				writer.close();
			} else {
				LOG.warn("SAML service provider metadata are invalid: " + invalidReasons);
				resp.setContentType("text/plain");
				PrintWriter writer = resp.getWriter();
				writer.println("SAML service provider metadata are invalid:");
				for (String reason : invalidReasons) {
					writer.println(reason);
				}
				writer.close();
			}
		} catch (IOException e) {
			// Only IOException passes through unchanged here; any other exception,
			// ServletException included, is wrapped.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}		
	}

	/**
	 * Logs the server session out through the security service when the HTTP session holds a
	 * token, then invalidates the HTTP session; null is ignored.
	 */
	private void invalidateSession(HttpSession session) {
		if (session != null) {
			String sessionToken = AuthenticationFilter.getSessionToken(session);
			if (sessionToken != null) {
				getSecurityService().logout(sessionToken);
			}
			session.invalidate();
		}
	}
	
	/**
	 * Appends a label for codes 1 through 6, and any other code gets only the generic text; e.g.
	 * code 3 yields "SAML configuration error (certificate not found): " followed by the exception
	 * message.
	 */
	private String describeSettingsError(SettingsException se) {
		String settingsError = "SAML configuration error";
		switch (se.getErrorCode()) {
		case 1:
			settingsError += " (invalid syntax)";
			break;
		case 2:
			settingsError += " (invalid settings)";
			break;
		case 3:
			settingsError += " (certificate not found)";
			break;
		case 4:
			settingsError += " (private key not found)";
			break;
		case 5:
			settingsError += " (public certificate file not found)";
			break;
		case 6:
			settingsError += " (private key file not found)";
			break;
		}
		return settingsError + ": " + se.getMessage();
	}
	
	/**
	 * Returns the attribute's string form, or null when it is absent.
	 */
	private String getSessionAttribute(HttpSession session, String name) {
		Object attValue = session.getAttribute(name);
		return attValue != null ? attValue.toString() : null;
	}
	
	/**
	 * Joins the toolkit's error list with its last error reason.
	 */
	private String describeAuthErrors(Auth auth) {
		return auth.getErrors() + " - " + auth.getLastErrorReason();
	}
	
	/**
	 * Looks up the bean on each call; a missing bean raises SamlNotConfiguredException, which only
	 * the login request phase catches by type, while the other paths wrap it as a generic failure.
	 */
	private SamlConfiguration getSamlConfiguration() throws SamlNotConfiguredException {
		ApplicationContext appCtx = getApplicationContext();
		if (appCtx.containsBean("samlConfiguration")) {
			return appCtx.getBean("samlConfiguration", SamlConfiguration.class);
		}
		throw new SamlNotConfiguredException("Login refused. SAML is not configured.");
	}
	
	/**
	 * Separate subtype so the login request phase can tell missing configuration apart from other
	 * security errors.
	 */
	private static class SamlNotConfiguredException extends CloverSecurityException {

		private static final long serialVersionUID = 1L;

		public SamlNotConfiguredException(String message) {
			super(message);
		}
		
	}

}
