/*
 * Builds Spring MVC ModelAndView objects for server web pages, with login handling shared by
 * subclasses. renderPage and renderPageWithAuth look up the session user through getSessionUser,
 * then either send the request to SSO login, show the login page, or call the subclass's
 * renderView. createView packs a config map into the model as HTML-escaped JSON, together with the
 * server version and the branding flag. renderLogin adds login messages that loadConfigJson merges
 * from the branding file. The facade and the branding provider come in through the @Resource
 * setters.
 */
package com.tordarel.server.web;

import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.api.common.UserUtils;
import com.tordarel.server.auth.SsoHelper;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.persistent.User;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetel.util.json.JsonUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

public abstract class BasePageController {

	private static final Logger LOG = Logger.getLogger(BasePageController.class);

	private static final String MESSAGES_FILE = "messages.json";
	private static final String LOGIN_PAGE = "login";
	private static final String LOGIN_MESSAGES_FILE = LOGIN_PAGE + '/' + MESSAGES_FILE;

	/**
	 * Keys of the config map that createView turns into JSON; subclasses fill them in renderView.
	 */
	protected static final String CONTEXT_PATH = "contextPath";
	protected static final String FULLNAME = "fullname";
	protected static final String USERNAME = "username";
	protected static final String PERMISSIONS = "permissions";
	protected static final String UPDATE_PASSWORD_REQUIRED = "updatePasswordRequired";
	/**
	 * CONFIG, BRANDING_ENABLED and RESOURCE_VERSION are model attributes set only by createView.
	 */
	private static final String CONFIG = "config";
	protected static final String MESSAGES = "messages";
	private static final String BRANDING_ENABLED = "brandingEnabled";
	private static final String RESOURCE_VERSION = "resourceVersion";

	private ServerFacadeInternal serverFacade;
	private BrandingResourceProvider brandingResourceProvider;

	/**
	 * Same as renderPageWithAuth with anonymous access refused, so renderView then always receives
	 * a present user.
	 */
	protected ModelAndView renderPage(HttpServletRequest request, HttpServletResponse response) {
		return renderPageWithAuth(request, response, false);
	}

	// when allowAnonymous is set, the page is rendered even if no user is logged in
	protected ModelAndView renderPageWithAuth(HttpServletRequest request, HttpServletResponse response, boolean allowAnonymous) {

		// check whether user is already logged in
		User user = getSessionUser(request);

		// Three outcomes. With no user and no anonymous access, the request goes to SAML login
		// when SSO is on (after storing the requested URL), or otherwise to the login page without
		// user data. A user whose password must change always gets the login page with their data,
		// even when anonymous access is allowed. Everyone else reaches renderView.
		if (user == null && !allowAnonymous) {
			// user is not logged in
			if (SsoHelper.isSsoEnabled(request)) {
				SsoHelper.storeRequestedUrl(request);
				return new ModelAndView("forward:/saml/login");
			}
			final Map<String, Object> config = new HashMap<>();
			config.put(CONTEXT_PATH, request.getContextPath());
			return renderLogin(request, response, Optional.empty());
		} else if (user != null && user.getChangePassword()) {
			// if user's password needs to be changed, show the login page with
			// the password change dialog instead of the requested page
			return renderLogin(request, response, Optional.of(user));
		}

		// renderLogin sets no-cache itself, so only the renderView path needs it here.
		UserUtils.setNoCache(response);

		return renderView(request, response, Optional.ofNullable(user));
	}

	/**
	 * Returns null when the request has no session token or the facade rejects it with
	 * CloverSecurityException; other exceptions from the facade propagate.
	 */
	protected User getSessionUser(HttpServletRequest request) {

		// check whether user is already logged in
		final String token = AuthenticationFilter.getSessionToken(request);
		User user = null;
		if (token != null) {
			try {
				user = serverFacade.getUser(token);
			} catch (CloverSecurityException e) {
				// token invalid -> not logged in
			}
		}
		return user;
	}

	protected abstract ModelAndView renderView(HttpServletRequest request, HttpServletResponse response, Optional<User> user);

	/**
	 * Reads a branding file entry as UTF-8 text, or returns "{}" when branding is off or the entry
	 * is absent, so callers always get parseable JSON. Lookup and read failures both become a 500
	 * ResponseStatusException.
	 */
	private String loadBrandingJson(final String path, final HttpServletResponse response, final HttpServletRequest request) {
		final BrandingResourceProvider.BrandingResource resource;
		try {
			resource = brandingResourceProvider.getBrandingResource(path);
		} catch (Exception e) {
			throw messagesLoadError(path, e);
		}
		if (resource != null) {
			try (final InputStream is = resource.getInputStream()) {
				return IOUtils.toString(is, StandardCharsets.UTF_8.name());
			} catch (Exception e) {
				throw messagesLoadError(path, e);
			}
		}
		return "{}";
	}

	/**
	 * Merges two branding JSON objects into one: the entry at the given path first, then
	 * messages.json, so a key present in both takes its value from messages.json. With neither
	 * present the result is "{}". A top-level value that is not a JSON object fails parsing and
	 * gives a 500.
	 */
	protected String loadConfigJson(final String contextPath, final HttpServletResponse response, final HttpServletRequest request) {
		final String brandingConfig = loadBrandingJson(contextPath, response, request);
		final String brandingMessages = loadBrandingJson(MESSAGES_FILE, response, request);
		try {
			final ObjectMapper objectMapper  = new ObjectMapper();
			final Map<String, Object> config = new HashMap<>();
			if (brandingConfig.length() > 0) {
				config.putAll(objectMapper.readValue(brandingConfig, new TypeReference<Map<String, Object>>() {}));
			}
			if (brandingMessages.length() > 0) {
				config.putAll(objectMapper.readValue(brandingMessages, new TypeReference<Map<String, Object>>() {}));
			}
			return objectMapper.writeValueAsString(config);
		} catch (Exception e) {
			throw messagesLoadError(contextPath, e);
		}
	}

	/**
	 * Fills user fields only when a user is given, so an anonymous login page carries just the
	 * context path.
	 */
	protected ModelAndView renderLogin(HttpServletRequest request, HttpServletResponse response, Optional<User> user) {
		UserUtils.setNoCache(response);
		final Map<String, Object> config = new HashMap<>();
		config.put(CONTEXT_PATH, request.getContextPath());
		user.ifPresent(u -> {
			config.put(USERNAME, u.getUsername());
			config.put(FULLNAME, UserUtils.getDisplayName(u));
			config.put(PERMISSIONS, u.getPermissions());
			config.put(UPDATE_PASSWORD_REQUIRED, u.getChangePassword());
		});

		final ModelAndView mv = createView(LOGIN_PAGE, config);

		final String messagesJson = loadConfigJson(LOGIN_MESSAGES_FILE, response, request);
		// Messages are HTML-escaped, as createView does with the config JSON, so they can be
		// placed in the login template.
		mv.getModel().put(MESSAGES, HtmlUtils.htmlEscape(messagesJson));
		return mv;
	}

	/**
	 * If the config map cannot be turned into JSON, the error is only logged and the view is
	 * returned without the CONFIG attribute.
	 */
	protected ModelAndView createView(final String viewName, final Map<String, Object> config) {
		final ModelAndView mv = new ModelAndView(viewName);
		try {
			mv.getModel().put(CONFIG, StringEscapeUtils.escapeHtml4(JsonUtils.generateJson(config)));
		} catch (JsonProcessingException e) {
			LOG.error("Failed to convert config map to json", e);
		}
		mv.getModel().put(RESOURCE_VERSION, CloverVersionInfo.getInstance().getVersion());
		mv.getModel().put(BRANDING_ENABLED, brandingResourceProvider.isBrandingEnabled());
		return mv;
	}

	protected String getContextPath(final HttpServletRequest request) {
		return request.getContextPath();
	}

	private ResponseStatusException messagesLoadError(final String path, final Exception e) {
		return new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, String.format("Unable to load messages %s", path), e);
	}

	@Resource
	public void setServerFacade(ServerFacadeInternal serverFacade) {
		this.serverFacade = serverFacade;
	}

	@Resource
	public void setBrandingResourceProvider(BrandingResourceProvider brandingResourceProvider) {
		this.brandingResourceProvider = brandingResourceProvider;
	}
}
