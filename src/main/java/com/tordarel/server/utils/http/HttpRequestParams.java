/*
 * Implements HttpServletRequest over in-memory maps and fields that the constructor and setters
 * fill, not a container. Parameters and headers are copied once into lists of strings, and the
 * getters for parameters, query string, headers, locale, host and port all read those lists. The
 * body string is encoded again with the current character encoding each time it is read.
 * getRequestDump joins method, URI, query string, protocol, headers and body into HTTP/1.1-style
 * text. Session, authentication, multipart, upgrade and async methods give empty answers or throw.
 */
package com.tordarel.server.utils.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

/**
 * An HTTP request made up by the server, not received from a client: a data service (REST job)
 * tested from the Designer or run to view its data gets the parameters, headers, method, body and
 * URI given here. It has no session, no authenticated user, no cookies and no multipart parts;
 * {@link #getRequestDump()} prints it for the job log.
 */
public class HttpRequestParams implements HttpServletRequest {

	/**
	 * Line terminator getRequestDump writes after the request line and each header, and once more
	 * before the body, as in the HTTP wire format.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Insertion-ordered, so getParameterNames, getParameterMap and getQueryString list parameters
	 * in the order the constructor's source map iterated them; a value list may hold nulls.
	 */
	private final Map<String, List<String>> parameters = new LinkedHashMap<>();
	/**
	 * Case-insensitive keys: getHeader("content-type") finds a header stored as "Content-Type".
	 * Two source keys that differ only in case collapse into one, and the later put replaces the
	 * earlier list. The TreeMap also sorts names alphabetically for getHeaderNames and the dump.
	 */
	private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Holds only what setAttribute stores; a null value removes the entry instead of being kept.
	 */
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	private String method = "GET";
	private String body;
	private String requestUri = "/";
	private String remoteAddress = "127.0.0.1";
	private String characterEncoding = StandardCharsets.UTF_8.name();

	/**
	 * @param parameters request parameters, each with a list or an array of values
	 * @param headers headers, each with a list or an array of values
	 */
	public HttpRequestParams(Map<String, ?> parameters, Map<String, ?> headers) {
		// Either argument may be null, which leaves that map empty.
		copyValues(parameters, this.parameters);
		copyValues(headers, this.headers);
	}

	/**
	 * Turns each value into a list. A String[] is copied element by element, and a Collection
	 * through toString with null elements kept as null. Any other non-null object becomes a
	 * one-element list, so {"id": 5} gives ["5"]. A null value gives an empty list: the name still
	 * exists, but getParameter and getHeader return null for it.
	 */
	private static void copyValues(Map<String, ?> source, Map<String, List<String>> target) {
		if (source == null) {
			return;
		}
		for (Map.Entry<String, ?> entry : source.entrySet()) {
			Object value = entry.getValue();
			List<String> values = new ArrayList<>();
			if (value instanceof String[]) {
				values.addAll(Arrays.asList((String[]) value));
			} else if (value instanceof Collection) {
				for (Object v : (Collection<?>) value) {
					values.add(v != null ? v.toString() : null);
				}
			} else if (value != null) {
				values.add(value.toString());
			}
			target.put(entry.getKey(), values);
		}
	}

	// ---------------------------------------------------------------- set up

	public void setMethod(String method) {
		// Trimmed and upper-cased with the English locale, so " post" becomes "POST" whatever the
		// default locale is. A null method stays null and prints as "null" in the dump.
		this.method = method != null ? method.trim().toUpperCase(Locale.ENGLISH) : null;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	/**
	 * A null URI is kept as is: getRequestURI and getPathInfo return null, while the dump and
	 * getRequestURL fall back to "/".
	 */
	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	/**
	 * Sets the path the request is for. Context path and servlet path of this request are empty,
	 * so the path is both the request URI and the path info a dispatcher reads.
	 */
	public void setRequestPath(String requestPath) {
		setRequestUri(requestPath);
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	/**
	 * @return the request as it would travel over HTTP: request line, headers, empty line, body
	 */
	public String getRequestDump() {
		StringBuilder sb = new StringBuilder();
		// Request line: method, then the URI or "/" when it is null, then the query string built
		// from the parameters. Parameters therefore appear in the dumped URL whatever the method,
		// even when a body is set.
		sb.append(method).append(' ').append(requestUri != null ? requestUri : "/");
		String query = getQueryString();
		if (query != null && !query.isEmpty()) {
			sb.append('?').append(query);
		}
		sb.append(' ').append(getProtocol()).append(CRLF);
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// One line per header with its values joined by ", ". A header with an empty list
			// prints as "Name: ", and a null value prints as "null".
			sb.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append(CRLF);
		}
		// The blank line between headers and body is written even when there is no body.
		sb.append(CRLF);
		if (body != null) {
			sb.append(body);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- parameters

	@Override
	public String getParameter(String name) {
		List<String> values = parameters.get(name);
		// First value only. A name whose list is empty, from a null source value, reads as absent.
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		List<String> values = parameters.get(name);
		// An unknown name gives null, and a name with an empty list gives an empty array.
		return values != null ? values.toArray(new String[0]) : null;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
			// Each array is a fresh copy and the map is unmodifiable, so callers cannot change the
			// stored parameters through it.
			map.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * @return the parameters in URL-encoded form, as in the query string of a GET request
	 */
	@Override
	public String getQueryString() {
		// Rebuilt on every call: one pair per value, name and value both passed through
		// HttpErrorResponder.encode, joined by '&'. A null value writes the name alone. A name
		// with values 1 and 2 yields two pairs for that name.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
			for (String value : entry.getValue()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(HttpErrorResponder.encode(entry.getKey()));
				if (value != null) {
					sb.append('=').append(HttpErrorResponder.encode(value));
				}
			}
		}
		// Null rather than an empty string when no pair was written, including when every
		// parameter has an empty list.
		return sb.length() > 0 ? sb.toString() : null;
	}

	// ---------------------------------------------------------------- headers

	@Override
	public String getHeader(String name) {
		List<String> values = headers.get(name);
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		List<String> values = headers.get(name);
		// An unknown name gives an empty enumeration, never null.
		return Collections.enumeration(values != null ? values : Collections.<String>emptyList());
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headers.keySet());
	}

	@Override
	public int getIntHeader(String name) {
		String value = getHeader(name);
		// Missing header gives -1; a value that is not an integer makes Integer.parseInt throw
		// NumberFormatException.
		return value != null ? Integer.parseInt(value.trim()) : -1;
	}

	@Override
	public long getDateHeader(String name) {
		String value = getHeader(name);
		if (value == null) {
			return -1;
		}
		try {
			// A new formatter on each call, since SimpleDateFormat keeps mutable state. The
			// pattern is the day-name, day, month-name, year, time and zone form of HTTP dates. A
			// value that does not parse is rethrown as IllegalArgumentException.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
			Date date = format.parse(value);
			return date.getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Header " + name + " is not a date: " + value, e);
		}
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public Locale getLocale() {
		String language = getHeader("Accept-Language");
		if (language == null || language.trim().isEmpty()) {
			return Locale.getDefault();
		}
		// Only the first language range counts, and its quality weight is dropped: "de-CH;q=0.9,
		// en" gives the tag "de-CH". A missing or blank header falls back to the JVM default
		// locale.
		String first = language.split(",")[0].split(";")[0].trim();
		return Locale.forLanguageTag(first);
	}

	@Override
	public Enumeration<Locale> getLocales() {
		// Only the single locale chosen by getLocale, not the whole preference list.
		return Collections.enumeration(Collections.singletonList(getLocale()));
	}

	@Override
	public Cookie[] getCookies() {
		// a made-up request carries no cookies
		return null;
	}

	// ---------------------------------------------------------------- body

	private Charset getCharset() {
		// setCharacterEncoding accepts null; the body is then read as UTF-8 while
		// getCharacterEncoding still returns null.
		return characterEncoding != null ? Charset.forName(characterEncoding) : StandardCharsets.UTF_8;
	}

	private byte[] getBodyBytes() {
		// Encoded on every call, so the bytes follow the current encoding; a null body gives an
		// empty array.
		return body != null ? body.getBytes(getCharset()) : new byte[0];
	}

	@Override
	public int getContentLength() {
		// A count of bytes in the current encoding, not characters: "é" is 2 bytes in UTF-8 but 1
		// in ISO-8859-1. It is -1 when no body was set and 0 for an empty body.
		return body != null ? getBodyBytes().length : -1;
	}

	@Override
	public long getContentLengthLong() {
		return getContentLength();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Each call returns a new stream that starts at the first byte, so the body can be read
		// more than once.
		final InputStream in = new ByteArrayInputStream(getBodyBytes());
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				try {
					// For a ByteArrayInputStream, available() is the number of unread bytes, so
					// this is true once the body has been read to its end.
					return in.available() == 0;
				} catch (IOException e) {
					return true;
				}
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				try {
					// All data is in memory, so the listener is called at once on the calling
					// thread, first onDataAvailable, then onAllDataRead. onError is called only if
					// one of those throws IOException.
					readListener.onDataAvailable();
					readListener.onAllDataRead();
				} catch (IOException e) {
					readListener.onError(e);
				}
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		// Like getInputStream, each call gives a fresh reader that decodes the body with the
		// current charset.
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(getBodyBytes()), getCharset()));
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		// Unsupported names are rejected here, so Charset.forName in getCharset does not fail on
		// them later.
		if (env != null && !Charset.isSupported(env)) {
			throw new UnsupportedEncodingException(env);
		}
		this.characterEncoding = env;
	}

	// ---------------------------------------------------------------- attributes

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		// Iterates a copy of the names, so callers may add or remove attributes while going
		// through the enumeration.
		return Collections.enumeration(new ArrayList<>(attributes.keySet()));
	}

	@Override
	public void setAttribute(String name, Object o) {
		// A null value means removal, as the servlet API defines for setAttribute.
		if (o == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, o);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	// ---------------------------------------------------------------- request line and addresses

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getRequestURI() {
		return requestUri;
	}

	@Override
	public StringBuffer getRequestURL() {
		StringBuffer url = new StringBuffer();
		url.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort()).append(requestUri != null ? requestUri : "/");
		return url;
	}

	@Override
	public String getContextPath() {
		return "";
	}

	@Override
	public String getServletPath() {
		return "";
	}

	@Override
	public String getPathInfo() {
		// Equals the URI because context path and servlet path are empty, so a null URI gives null
		// here too.
		return requestUri;
	}

	@Override
	public String getPathTranslated() {
		return null;
	}

	@Override
	public String getProtocol() {
		return "HTTP/1.1";
	}

	@Override
	public String getScheme() {
		return "http";
	}

	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getServerName() {
		String host = getHeader("Host");
		if (host != null && !host.isEmpty()) {
			// Cuts at the last colon only when it is not the first character, so "srv:8080" gives
			// "srv" and "srv" stays "srv".
			int colon = host.lastIndexOf(':');
			return colon > 0 ? host.substring(0, colon) : host;
		}
		return "localhost";
	}

	@Override
	public int getServerPort() {
		// Falls back to 80 when there is no Host header, no colon after the first character, or
		// text after the last colon that is not a number.
		String host = getHeader("Host");
		if (host != null) {
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				try {
					return Integer.parseInt(host.substring(colon + 1));
				} catch (NumberFormatException e) {
					// no port in the header
				}
			}
		}
		return 80;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddress;
	}

	@Override
	public String getRemoteHost() {
		return remoteAddress;
	}

	@Override
	public int getRemotePort() {
		return 0;
	}

	@Override
	public String getLocalName() {
		return "localhost";
	}

	@Override
	public String getLocalAddr() {
		return "127.0.0.1";
	}

	@Override
	public int getLocalPort() {
		// The same value as getServerPort, derived from the Host header.
		return getServerPort();
	}

	@Override
	public DispatcherType getDispatcherType() {
		return DispatcherType.REQUEST;
	}

	@Override
	public ServletContext getServletContext() {
		// the request did not come through a servlet container
		return null;
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null;
	}

	@Override
	@Deprecated
	public String getRealPath(String path) {
		return null;
	}

	// ---------------------------------------------------------------- no session, no user

	@Override
	public HttpSession getSession(boolean create) {
		// getSession() passes true and so throws; only getSession(false) returns null, as for a
		// request without a session.
		if (create) {
			throw new IllegalStateException("A request made up by the server has no HTTP session");
		}
		return null;
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public String changeSessionId() {
		throw new IllegalStateException("A request made up by the server has no HTTP session");
	}

	@Override
	public String getRequestedSessionId() {
		return null;
	}

	@Override
	public boolean isRequestedSessionIdValid() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromCookie() {
		return false;
	}

	@Override
	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	@Override
	@Deprecated
	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}

	@Override
	public String getAuthType() {
		return null;
	}

	@Override
	public String getRemoteUser() {
		return null;
	}

	@Override
	public Principal getUserPrincipal() {
		return null;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public boolean authenticate(javax.servlet.http.HttpServletResponse response) {
		return false;
	}

	@Override
	public void login(String username, String password) throws ServletException {
		throw new ServletException("A request made up by the server cannot be authenticated");
	}

	@Override
	public void logout() {
		// nobody is logged in
	}

	// ---------------------------------------------------------------- not multipart, not async

	@Override
	public Collection<Part> getParts() throws ServletException {
		throw new ServletException("The request is not of type multipart/form-data");
	}

	@Override
	public Part getPart(String name) throws ServletException {
		throw new ServletException("The request is not of type multipart/form-data");
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws ServletException {
		throw new ServletException("A request made up by the server cannot be upgraded");
	}

	@Override
	public boolean isAsyncStarted() {
		return false;
	}

	@Override
	public boolean isAsyncSupported() {
		return false;
	}

	@Override
	public AsyncContext startAsync() {
		throw new IllegalStateException("Asynchronous processing is not supported");
	}

	@Override
	public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) {
		throw new IllegalStateException("Asynchronous processing is not supported");
	}

	@Override
	public AsyncContext getAsyncContext() {
		throw new IllegalStateException("Asynchronous processing was not started");
	}

}
