/*
 * Helpers for user-facing HTTP responses: a private, revalidating no-cache header, and a display
 * name that falls back to the username.
 */
package com.tordarel.server.api.common;

import com.tordarel.server.persistent.User;

import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.jetel.util.string.UnicodeBlanks;
import org.springframework.http.CacheControl;

public class UserUtils {
	
	public static void setNoCache(HttpServletResponse response) {
		response.setHeader("Cache-Control", CacheControl.noCache().cachePrivate().mustRevalidate().getHeaderValue());
	}
	
	public static String getDisplayName(User u) {
		Objects.requireNonNull(u);
		// Falls back to the username only when both names are blank; otherwise joins the first and
		// last names with one space, e.g. "Ann" and "Lee" give "Ann Lee".
		return (UnicodeBlanks.isBlank(u.getFirstName()) && UnicodeBlanks.isBlank(u.getLastName())) ? u.getUsername() : String.join(" ", u.getFirstName(), u.getLastName());
	}

}
