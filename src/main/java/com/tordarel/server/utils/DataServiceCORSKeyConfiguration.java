/*
 * Names the configuration keys for data-service CORS settings: allowed origin, methods and
 * headers, exposed headers, credentials, maximum age, and whether the CORS filter is enabled. The
 * class holds only these constants.
 */
package com.tordarel.server.utils;

public class DataServiceCORSKeyConfiguration {
	public static final String KEY_ACCESS_CONTROL_ALLOW_ORIGIN = "dataservice.access.control.allow.origin";
    public static final String KEY_ACCESS_CONTROL_ALLOW_METHODS = "dataservice.access.control.allow.methods";
    public static final String KEY_ACCESS_CONTROL_ALLOW_HEADERS = "dataservice.access.control.allow.headers";
    public static final String KEY_ACCESS_CONTROL_EXPOSE_HEADERS = "dataservice.access.control.expose.headers";
    public static final String KEY_ACCESS_CONTROL_ALLOW_CREDENTIALS = "dataservice.access.control.allow.credentials";
    public static final String KEY_ACCESS_CONTROL_ALLOW_MAX_AGE = "dataservice.access.control.max.age";
    public static final String KEY_CORS_FILTER_ENABLED = "dataservice.cors.allowed";
}
