/*
 * Sends a BrandingResource over HTTP with conditional-request support. writeToResponse first asks
 * isNotModified. That method compares If-None-Match with an eTag built from size and modification
 * time, or, lacking that header, compares If-Modified-Since with the modification time; a match is
 * answered with 304 and no body. Otherwise writeToResponse sets Cache-Control, Last-Modified, ETag
 * and Content-Type headers and copies the resource bytes to the response.
 */
package com.tordarel.server.web;

import com.tordarel.server.dataservice.dataapp.MimeTypeResolver;
import com.google.common.base.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpHeaders;

/**
 * Writes branding resources to HTTP response
 */
public class BrandingResourceResponseWriter {
	private static final Logger LOG = Logger.getLogger(BrandingResourceResponseWriter.class);

	private static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

	/**
	 * Seconds for Cache-Control max-age; 0 unless setMaxAge is called.
	 */
	private long maxAge;
	private MimeTypeResolver contentTypeProvider;

	/**
	 * Writes resource file content to http response.
	 */
	public void writeToResponse(	final BrandingResourceProvider.BrandingResource resource,
									final HttpServletRequest srcReq,
									final HttpServletResponse resp)
			throws IOException
	{
		if (isNotModified(resource, srcReq)) {
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			// The 304 is committed with an empty body.
			resp.flushBuffer();
		} else {
			writeHeaders(resource, resp);
			try (InputStream is = resource.getInputStream()) {
				IOUtils.copy(is, resp.getOutputStream());
			}
		}
	}

	/**
	 * @return true if the request's If-None-Match header matches the resource's eTag or, without it,
	 * if the resource wasn't updated after the If-Modified-Since header value, false otherwise.
	 */
	private boolean isNotModified(final BrandingResourceProvider.BrandingResource resource, final HttpServletRequest req) throws IOException {
		final String path = resource.getName();
		final String eTag = buildETag(resource);
		final long lastModified = resource.getLastModified();
		// true here means the client's copy is current.
		boolean isUpdated = false;
		// If-None-Match takes precedence: when present, If-Modified-Since is ignored. A resource
		// without an eTag never matches, since the header value is non-null.
		if (req.getHeader(HttpHeaders.IF_NONE_MATCH) != null) {
			final String headerVal = req.getHeader(HttpHeaders.IF_NONE_MATCH);
			LOG.debug(String.format("Resource %s: comparing If-None-Match-Header's value '%s' with resource's eTag '%s'", path, headerVal, eTag));
			if (Objects.equal(headerVal, eTag)) {
				isUpdated = true;
			}
		} else if (req.getHeader(HttpHeaders.IF_MODIFIED_SINCE) != null) {
			final long headerVal = req.getDateHeader(HttpHeaders.IF_MODIFIED_SINCE);
			LOG.debug(String.format("Resource %s: comparing If-Modified-Since's value '%d' with last modification of resource '%d'", path, headerVal, lastModified));
			// Example: a header of 10000 and lastModified 9000 (both milliseconds) give 304;
			// lastModified 10500 does not.
			if (lastModified <= headerVal) {
				isUpdated = true;
			}
		}
		if (isUpdated && LOG.isDebugEnabled()) {
			LOG.debug("No need to update resource " + path);
		}
		return isUpdated;
	}

	private void writeHeaders(final BrandingResourceProvider.BrandingResource resource, final HttpServletResponse resp) {
		final Map<String, String> headers = buildHeaders(resource);

		// Set before the map headers; no key in that map equals Cache-Control, so it is not
		// overwritten.
		resp.setHeader(HttpHeaders.CACHE_CONTROL, "max-age=" + maxAge);

		for (final Map.Entry<String, String> entry : headers.entrySet()) {
			resp.setHeader(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Creates a map of headers for the resource.
	 * - Last-Modified
	 * - eTag
	 * - Content-type (if resolvable)
	 *
	 * @return map of headers
	 */
	private Map<String, String> buildHeaders(BrandingResourceProvider.BrandingResource resource) {
		final Map<String, String> headers = new HashMap<>();

		// A new formatter per call, since SimpleDateFormat instances must not be shared between
		// threads; Locale.US and GMT give English day and month names in GMT, as HTTP dates use.
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		sdf.setTimeZone(GMT_TIME_ZONE);
		headers.put(HttpHeaders.LAST_MODIFIED, sdf.format(new Date(resource.getLastModified())));

		final String eTag = buildETag(resource);
		if (eTag != null) {
			headers.put(HttpHeaders.ETAG, eTag);
		}

		final String contentType = contentTypeProvider.resolveMimeType(resource.getName());
		if (contentType != null) {
			headers.put(HttpHeaders.CONTENT_TYPE, contentType);
		}
		return headers;
	}

	/**
	 * Example: size 1234 and lastModified 5000 give "1234-5000". Returns null when the size is
	 * unknown (-1) or the time is 0, and then no ETag header is sent.
	 */
	private String buildETag(BrandingResourceProvider.BrandingResource resource) {
		final long lastModified = resource.getLastModified();
		final long size = resource.getSize();
		if (lastModified != 0 && size != -1) {
			return String.format("%d-%d", size, lastModified);
		} else {
			return null;
		}
	}

	public long getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(long maxAge) {
		this.maxAge = maxAge;
	}

	@Resource
	public void setContentTypeProvider(MimeTypeResolver contentTypeProvider) {
		this.contentTypeProvider = contentTypeProvider;
	}
}
