/*
 * Stand-in for the maker's embedded HTTP server library: CorsFilterUtils, CORS filter parameter
 * sets (parameter names of the usual servlet CORS filter, "cors.allowed.origins" etc.).
 */
package com.tordarel.http.server;

import java.util.HashMap;
import java.util.Map;

public final class CorsFilterUtils {

	public static final String ALLOWED_ORIGINS = "cors.allowed.origins";
	public static final String ALLOWED_METHODS = "cors.allowed.methods";
	public static final String ALLOWED_HEADERS = "cors.allowed.headers";
	public static final String EXPOSED_HEADERS = "cors.exposed.headers";
	public static final String SUPPORT_CREDENTIALS = "cors.support.credentials";

	private CorsFilterUtils() {
	}

	/** Any origin, the common methods and any of the usual request headers; no credentials. */
	public static Map<String, String> createCORSParamsAllowAll() {
		Map<String, String> params = new HashMap<>();
		params.put(ALLOWED_ORIGINS, "*");
		params.put(ALLOWED_METHODS, "GET,POST,PUT,DELETE,HEAD,OPTIONS,PATCH");
		params.put(ALLOWED_HEADERS, "Origin,Accept,X-Requested-With,Content-Type,Authorization,"
				+ "Access-Control-Request-Method,Access-Control-Request-Headers");
		params.put(SUPPORT_CREDENTIALS, "false");
		return params;
	}
}
