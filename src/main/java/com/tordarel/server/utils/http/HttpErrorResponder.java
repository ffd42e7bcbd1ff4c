package com.tordarel.server.utils.http;

import com.tordarel.server.utils.HttpStatusUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Helpers for answering HTTP requests: error responses (JSON for clients that accept JSON, plain
 * text otherwise), content-type matching and parsing, URL and header value coding, HTTP dates.
 */
public final class HttpErrorResponder {

	private static final Logger LOG = Logger.getLogger(HttpErrorResponder.class);

	/**
	 * Shared across threads, since an ObjectMapper is safe for concurrent use once it is
	 * configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** RFC 7231 date format used in HTTP headers, e.g. "Sun, 06 Nov 1994 08:49:37 GMT" */
	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

	/** characters of a header name (RFC 7230 token) besides letters and digits */
	private static final String TOKEN_CHARS = "!#$%&'*+-.^_`|~";

	/**
	 * A set of MIME types a Content-Type header value is matched against; parameters such as
	 * the charset are ignored and the comparison is case insensitive.
	 */
	public static final class ContentTypes {

		private final Set<String> mimeTypes;

		public ContentTypes(String... mimeTypes) {
			Set<String> set = new LinkedHashSet<>();
			for (String type : mimeTypes) {
				// The types are lowercased once here, so match only needs to lowercase the value
				// it is given.
				set.add(type.toLowerCase(Locale.ENGLISH));
			}
			this.mimeTypes = Collections.unmodifiableSet(set);
		}

		/**
		 * @return true if the MIME type of the Content-Type value is one of this set; false for null
		 */
		public boolean match(String contentType) {
			String mimeType = getMimeType(contentType);
			// " TEXT/HTML ; charset=UTF-8" matches a set holding "text/html".
			return mimeType != null && mimeTypes.contains(mimeType.toLowerCase(Locale.ENGLISH));
		}

		public Set<String> getMimeTypes() {
			return mimeTypes;
		}

		@Override
		public String toString() {
			return mimeTypes.toString();
		}
	}

	public static final ContentTypes MULTIPART_CONTENT_TYPE = new ContentTypes("multipart/form-data");

	public static final ContentTypes URLENCODED_CONTENT_TYPE = new ContentTypes("application/x-www-form-urlencoded");

	/** bodies whose parameters the servlet container reads into the request parameters */
	public static final ContentTypes formContentTypes = new ContentTypes("application/x-www-form-urlencoded");

	private HttpErrorResponder() {
	}

	// ---------------------------------------------------------------- error responses

	public static void sendError(HttpServletResponse response, HttpServletRequest request, int status, String message) throws IOException {
		sendError(response, request, status, message, null);
	}

	/**
	 * Sends an error response with the status and the message. The cause is logged, not sent to
	 * the client. Nothing is sent when the response is committed already.
	 * 
	 * @param message text for the client; the status text is used when null
	 */
	public static void sendError(HttpServletResponse response, HttpServletRequest request, int status, String message, Throwable cause) throws IOException {
		if (cause != null) {
			LOG.debug("HTTP error " + status + " for " + (request != null ? request.getRequestURI() : "request") + ": " + message, cause);
		}
		// Status and headers have already been sent, so neither can change now.
		if (response.isCommitted()) {
			LOG.warn("Response already committed, cannot send HTTP error " + status + ": " + message);
			return;
		}
		String text = message != null ? message : HttpStatusUtils.getStatusText(status);
		// This drops any body buffered so far but keeps the headers, so the error text is not
		// appended to partial output. It throws when the response is committed.
		response.resetBuffer();
		response.setStatus(status);
		// Set before getWriter, because the writer's encoding is fixed when the writer is
		// obtained.
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		PrintWriter writer = response.getWriter();
		if (acceptsJson(request)) {
			response.setContentType("application/json");
			ObjectNode json = MAPPER.createObjectNode();
			json.put("status", status);
			// "error" is always the status text, while "message" is the caller's text or, failing
			// that, the same status text.
			json.put("error", HttpStatusUtils.getStatusText(status));
			json.put("message", text);
			writer.write(MAPPER.writeValueAsString(json));
		} else {
			response.setContentType("text/plain");
			writer.write(text);
		}
		writer.flush();
	}

	/**
	 * Same as {@link #sendError(HttpServletResponse, HttpServletRequest, int, String, Throwable)}.
	 */
	public static void respond(HttpServletResponse response, HttpServletRequest request, int status, String message) throws IOException {
		sendError(response, request, status, message, null);
	}

	public static void respond(HttpServletResponse response, HttpServletRequest request, int status, String message, Throwable cause) throws IOException {
		sendError(response, request, status, message, cause);
	}

	private static boolean acceptsJson(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		String accept = request.getHeader("Accept");
		return accept != null && accept.toLowerCase(Locale.ENGLISH).contains("json");
	}

	// ---------------------------------------------------------------- content type

	/**
	 * @return the MIME type of a Content-Type value without parameters, e.g. "text/html" for
	 *         "text/html; charset=UTF-8"; null for null
	 */
	public static String getMimeType(String contentType) {
		if (contentType == null) {
			return null;
		}
		int semicolon = contentType.indexOf(';');
		// A value without parameters is only trimmed, and "" stays "".
		return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
	}

	/**
	 * @return the charset parameter of a Content-Type value (without quotes), or null
	 */
	public static String getCharset(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String part : contentType.split(";")) {
			String p = part.trim();
			// Parameter names are case insensitive, so "Charset=utf-8" is found. The first charset
			// parameter wins.
			if (p.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
				String value = p.substring("charset=".length()).trim();
				// The length test keeps a lone '"' as it is. A quoted empty value '""' gives null.
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value.isEmpty() ? null : value;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- URLs and headers

	/**
	 * Percent-encodes the text as UTF-8 for a URL path segment or query value; a space becomes
	 * %20.
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		try {
			// URLEncoder writes a space as '+' and a literal '+' as "%2B", so the replace only
			// touches spaces: "a b+c" gives "a%20b%2Bc".
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this is not reached.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A name (of a schedule, listener or data service) as a value for a GUI URL.
	 */
	public static String toUrlValue(String text) {
		return encode(text);
	}

	/**
	 * @return the last path segment of the URL (e.g. "out.csv" for "./data-out/out.csv" or
	 *         "zip:(./a.zip)#b/out.csv"), without a query
	 */
	public static String getFileName(String fileUrl) {
		if (fileUrl == null) {
			return null;
		}
		String url = fileUrl;
		int query = url.indexOf('?');
		if (query >= 0) {
			url = url.substring(0, query);
		}
		int end = url.length();
		// Trailing slashes and backslashes are dropped, so "dir/sub/" gives "sub".
		while (end > 0 && (url.charAt(end - 1) == '/' || url.charAt(end - 1) == '\\')) {
			end--;
		}
		url = url.substring(0, end);
		// The name starts after the last '/', '\\', '#' or ':'. If none of them occurs, start is
		// -1 and the whole value is returned.
		int start = Math.max(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')), Math.max(url.lastIndexOf('#'), url.lastIndexOf(':')));
		return url.substring(start + 1);
	}

	/**
	 * @return the file name of the URL encoded for the RFC 5987 {@code filename*=UTF-8''} form of
	 *         the Content-Disposition header
	 */
	public static String encodeFilename(String fileUrl) {
		String name = getFileName(fileUrl);
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
			// Each UTF-8 byte is taken as a value from 0 to 255, so a non-ASCII character becomes
			// several escapes: "é" gives "%C3%A9".
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$&+-.^_`|~".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	/**
	 * @return true if the name is a valid HTTP header name (RFC 7230 token)
	 */
	public static boolean isValidHeaderName(String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || TOKEN_CHARS.indexOf(c) >= 0;
			if (!valid) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true if the port is the default one of the scheme (80 for http, 443 for https) or
	 *         not given (negative)
	 */
	public static boolean isDefaultPort(int port, String scheme) {
		// A negative value stands for a port that was not given, like the -1 from URL.getPort.
		if (port < 0) {
			return true;
		}
		if ("http".equalsIgnoreCase(scheme)) {
			return port == 80;
		}
		if ("https".equalsIgnoreCase(scheme)) {
			return port == 443;
		}
		return false;
	}

	/**
	 * Reads the path info from the raw request URI and decodes it as UTF-8, independently of the
	 * URI encoding the container uses: the part of the URI after the context path and the servlet
	 * path, or null if there is none.
	 */
	public static String readPathInfo(HttpServletRequest request) {
		String uri = request.getRequestURI();
		if (uri == null) {
			return null;
		}
		// Path parameters such as ";jsessionid=..." are cut off before decoding, from the first
		// ';' onward.
		int semicolon = uri.indexOf(';');
		if (semicolon >= 0) {
			uri = uri.substring(0, semicolon);
		}
		String decoded = decodePath(uri);
		String prefix = (request.getContextPath() != null ? request.getContextPath() : "")
				+ (request.getServletPath() != null ? request.getServletPath() : "");
		if (!decoded.startsWith(prefix)) {
			// the request is not mapped below its servlet path, so it has no path info
			return null;
		}
		String pathInfo = decoded.substring(prefix.length());
		// A URI equal to the prefix has no path info. With prefix "/ctx/svc", "/ctx/svc" gives
		// null and "/ctx/svc/a%20b" gives "/a b".
		return pathInfo.isEmpty() ? null : pathInfo;
	}

	private static String decodePath(String path) {
		try {
			// a plus sign is literal in a path
			return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// A malformed escape such as "%zz" makes decode throw, and the path is then used
			// undecoded.
			return path;
		}
	}

	// ---------------------------------------------------------------- dates

	/**
	 * @return the time in the HTTP date format, e.g. "Sun, 6 Nov 1994 08:49:37 GMT"
	 */
	public static String formatDate(long millis) {
		return HTTP_DATE.format(Instant.ofEpochMilli(millis));
	}

}
