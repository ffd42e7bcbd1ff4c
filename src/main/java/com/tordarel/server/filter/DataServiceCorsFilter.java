/*
 * Applies Spring's CORS processing to data-service requests when the dataservice.cors.allowed
 * property is true. The flag and the CorsConfiguration are both built lazily from
 * ServerConfiguration on first use and kept for the filter's lifetime. Rejected and pre-flight
 * CORS requests end here; all other requests continue down the chain.
 */
package com.tordarel.server.filter;

import com.tordarel.server.config.ServerConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetel.util.string.UnicodeBlanks;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.CorsProcessor;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.cors.DefaultCorsProcessor;

/**
 * Handles CORS (Cross-Origin Resource Sharing) for data services using the
 * "dataservice.access.control.*" server configuration properties. This class
 * instance caches CORS configuration during first request and then uses it
 * later.
 */
public class DataServiceCorsFilter extends AbstractHttpFilter {

	/**
	 * Splits on commas and trims spaces around them, e.g. "GET , POST" gives [GET, POST]; spaces
	 * at the very start or end of the whole value are kept.
	 */
	private static final String COMMA_SEPARATOR_PATTERN = "\\s*,\\s*";

	private final CorsProcessor corsProcessor = new DefaultCorsProcessor();

	private CorsConfiguration corsConfiguration;

	private Boolean corsAllowed;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
	}

	@Override
	public void doFilter(final HttpServletRequest req, final HttpServletResponse resp, final FilterChain chain)
			throws IOException, ServletException {

		if (isCorsAllowed() && CorsUtils.isCorsRequest(req)) {
			CorsConfiguration config = getCorsConfiguration();
			// For a rejected request the processor has already written the response; a pre-flight
			// request only needs the CORS headers just added. The chain is skipped in both cases.
			if (!corsProcessor.processRequest(config, req, resp) || CorsUtils.isPreFlightRequest(req)) {
				return; // CORS was rejected or request is pre-flight. No more
				        // processing is needed.
			}
		}

		/* All is fine - continue processing */
		chain.doFilter(req, resp);
	}

	private Boolean isCorsAllowed() {
		if (corsAllowed == null) {
			// Cached after the first read, so this instance does not see a later configuration
			// change.
			corsAllowed = ServerConfiguration.getInstance().getBooleanProperty("dataservice.cors.allowed");
		}
		return corsAllowed;
	}

	/**
	 * Get CORS configuration for this web application
	 * 
	 * @return configuration
	 */
	private CorsConfiguration getCorsConfiguration() {
		if (corsConfiguration == null) {
			final ServerConfiguration config = ServerConfiguration.getInstance();
			corsConfiguration = new CorsConfiguration();

			corsConfiguration.setAllowedOrigins(splitToList(config.getProperty("dataservice.access.control.allow.origin")));
			corsConfiguration.setAllowedMethods(splitToList(config.getProperty("dataservice.access.control.allow.methods")));
			corsConfiguration.setAllowedHeaders(splitToList(config.getProperty("dataservice.access.control.allow.headers")));
			corsConfiguration.setExposedHeaders(splitToList(config.getProperty("dataservice.access.control.expose.headers")));
			// Max age is set only when the property is non-blank; otherwise the configuration's
			// default stays.
			if (!UnicodeBlanks.isBlank(config.getProperty("dataservice.access.control.max.age"))) {
				corsConfiguration.setMaxAge(config.getLongProperty("dataservice.access.control.max.age"));
			}
			corsConfiguration.setAllowCredentials(config.getBooleanProperty("dataservice.access.control.allow.credentials"));
		}
		return corsConfiguration;
	}

	private List<String> splitToList(final String input) {
		// A blank property maps to null, which leaves that list unset in the CorsConfiguration.
		return UnicodeBlanks.isBlank(input) ? null : Arrays.asList(input.split(COMMA_SEPARATOR_PATTERN));
	}
}
