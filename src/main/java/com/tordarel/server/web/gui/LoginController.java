package com.tordarel.server.web.gui;

import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.persistent.User;

import java.io.Serializable;

import javax.annotation.Resource;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Session bean of the GUI ({@code loginCtrl}) telling the other controllers who is logged in. The
 * login itself happens outside JSF (the login page posts to {@code /login}, SAML or HTTP
 * authentication), which stores the session token in the HTTP session; this bean reads it from
 * there and resolves the user through the server facade.
 */
public class LoginController implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String BEAN_NAME = "loginCtrl";

	/**
	 * Both this and the cache fields are transient, so they are not written with a serialized
	 * session.
	 */
	private transient ServerFacade serverFacade;

	/** token the cached user belongs to */
	private transient String userToken;
	private transient User loggedUser;

	@Resource(name = "serverFacade")
	public void setServerFacade(ServerFacade serverFacade) {
		this.serverFacade = serverFacade;
	}

	/**
	 * @return the session token of the current request (set by the authentication filter), or the
	 *         one stored in the HTTP session; null if nobody is logged in
	 */
	public String getSessionToken() {
		HttpServletRequest request = getRequest();
		// No FacesContext and no Spring request attributes, for example outside request handling:
		// fall back to the token of the last cached user.
		if (request == null) {
			return userToken;
		}
		String token = AuthenticationFilter.getSessionToken(request);
		// A token the filter set on the current request wins over the one stored in the HTTP
		// session.
		if (token == null) {
			token = AuthenticationFilter.getSessionTokenFromSession(request);
		}
		return token;
	}

	/**
	 * @return the user of the session token; the user is read once per token and kept for the
	 *         following requests. Null if nobody is logged in.
	 */
	public User getLoggedUser() {
		String token = getSessionToken();
		if (token == null) {
			userToken = null;
			loggedUser = null;
			return null;
		}
		// A null user from the facade is not cached, so the facade is asked again on every call
		// until it returns a user. A different token, such as a new login in the same session,
		// also reloads the user.
		if (loggedUser == null || !token.equals(userToken)) {
			loggedUser = serverFacade.getUser(token);
			userToken = token;
		}
		return loggedUser;
	}

	/**
	 * Forgets the cached user, so that the next {@link #getLoggedUser()} reads the user again
	 * (e.g. after the user changed the own profile).
	 */
	public void refreshLoggedUser() {
		loggedUser = null;
	}

	/**
	 * Action of the GUI's home ({@code /gui/}): the logged user goes to the start page
	 * {@link DefaultNavigation} picks for him; nobody logged in stays on the login page.
	 */
	public String actionHome() {
		User user = getLoggedUser();
		return user != null ? DefaultNavigation.getDefaultNavigationOutcome(user) : null;
	}

	public boolean isLoggedIn() {
		return getLoggedUser() != null;
	}

	/**
	 * @return the user name of the logged user, or null
	 */
	public String getUsername() {
		User user = getLoggedUser();
		return user != null ? user.getUsername() : null;
	}

	/**
	 * Tries FacesContext first, then Spring's request holder; null when neither holds a servlet
	 * request.
	 */
	private static HttpServletRequest getRequest() {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		if (facesContext != null) {
			return (HttpServletRequest) facesContext.getExternalContext().getRequest();
		}
		org.springframework.web.context.request.RequestAttributes attributes = org.springframework.web.context.request.RequestContextHolder.getRequestAttributes();
		if (attributes instanceof org.springframework.web.context.request.ServletRequestAttributes) {
			return ((org.springframework.web.context.request.ServletRequestAttributes) attributes).getRequest();
		}
		return null;
	}

}
