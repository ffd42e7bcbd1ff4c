package com.tordarel.server.utils;

import org.springframework.http.HttpStatus;

/**
 * Texts of HTTP status codes.
 */
public final class HttpStatusUtils {

	private HttpStatusUtils() {
	}

	/**
	 * @return the reason phrase of the status code (e.g. "Not Found" for 404), or "Unknown status
	 *         NNN" for a code that HTTP does not define
	 */
	public static String getStatusText(int statusCode) {
		// resolve returns null instead of throwing for a code without a constant, e.g. 299.
		HttpStatus status = HttpStatus.resolve(statusCode);
		return status != null ? status.getReasonPhrase() : "Unknown status " + statusCode;
	}

}
