package com.tordarel.server.web.gui;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.faces.context.FacesContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Manages cookies.
 *
 */
public class CookieBean {

	public static final String COOKIE_BEAN_NAME = "cookieBean";

	//private field of property cookies
	private Map<String, Cookie> cookies = new HashedMap();

	/**
	 * Initialize field with cookies of request
	 * @param cookies from request
	 */
	public void init(Cookie[] cookies) {
		// A request without cookies passes null here, and the map stays as it was.
		if (cookies == null) {
			return;
		}

		Arrays.stream(cookies)
				.forEach(c -> this.cookies.put(c.getName(), c));
	}

	/**
	 * Put new HTTP only cookie, add it to response and save it to map
	 * @param name of cookie
	 * @param value of cookie
	 */
	public void put(String name, String value) {
		Cookie cookie = new Cookie(name, value);
		cookie.setHttpOnly(true);
		cookie.setSecure(false);
		// 90 days is 7,776,000 seconds, well within int range.
		cookie.setMaxAge((int) TimeUnit.DAYS.toSeconds(90));

		HttpServletResponse resp = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
		resp.addCookie(cookie);
		// The map is updated too, so getCookieValue returns the new value within the same request.
		this.cookies.put(name, cookie);
	}

	/**
	 * Get value from cookie
	 * @param name of cookie
	 * @return value of the cookie
	 */
	public String getCookieValue(String name) {
		Cookie cookie = cookies.get(name);
		if (cookie == null) {
			return null;
		}

		return cookie.getValue();
	}

	/**
	 * Getter of property cookies
	 * @return value of cookies
	 */
	public Map<String, Cookie> getCookies() {
		// Returns the live map; changes made by callers affect this bean.
		return this.cookies;
	}

	/**
	 * Checks if cookie already exists
	 * @param key name of cookie
	 * @return true if cookie exists
	 */
	public boolean containsCookie(String key) {
		return this.cookies.containsKey(key);
	}
}
