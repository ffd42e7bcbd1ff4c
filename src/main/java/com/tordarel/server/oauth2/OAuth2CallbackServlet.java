package com.tordarel.server.oauth2;

import com.tordarel.server.utils.http.HttpErrorResponder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Serves the OAuth2 authorisation-code callback ({@link OAuth2Manager#CALLBACK_SERVLET_PATH}, the
 * redirect URL that {@link OAuth2Manager#generateDefaultRedirectUrl()} hands to the provider): the
 * provider sends the browser back with {@code state} and {@code code}, which
 * {@link OAuth2Manager#handleCallback(String, String)} exchanges for the connection's tokens, or
 * with {@code error}, {@code error_description} and {@code error_uri}, which are logged.
 */
public class OAuth2CallbackServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(OAuth2CallbackServlet.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Looked up on every request. Throws if the web application's Spring context has not
		// started.
		OAuth2Manager manager = WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext()).getBean(OAuth2Manager.class);
		String error = request.getParameter("error");
		// A provider-reported error is handled first; state and code are not looked at then.
		if (error != null) {
			manager.logCallbackFailure(error, request.getParameter("error_description"), request.getParameter("error_uri"));
			HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_BAD_REQUEST, "OAuth2 authorization failed: " + error);
			return;
		}
		try {
			manager.handleCallback(request.getParameter("state"), request.getParameter("code"));
		} catch (RuntimeException e) {
			LOG.warn("OAuth2 callback failed", e);
			HttpErrorResponder.sendError(response, request, HttpServletResponse.SC_BAD_REQUEST, e.getMessage(), e);
			return;
		}
		// Content type and encoding are set before getWriter, because the writer's encoding is
		// fixed once it is obtained.
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write("The connection has been authorized. You can close this window.");
	}

}
