/*
 * Each request is replaced by a RequestWrapper whose constructor reads the forwarded headers once
 * and fixes scheme, server name, port, context path and request URI. The getters then return only
 * those fixed values, and getRequestURL rebuilds the URL from them. A header that is absent or
 * blank leaves the container's value in place. A host or port that cannot be parsed is logged as a
 * warning and ignored.
 */
package com.tordarel.server.filter;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Uses values of X-Forwarded-Proto, X-Forwarded-Host, X-Forwarded-Port and X-Forwarded-Prefix headers to set scheme, server name, port and context path.
 * This allows the server to run correctly behind a reverse proxy server.
 */
public class ReverseProxyFilter extends AbstractHttpFilter {
	
	private static final Logger logger = Logger.getLogger(ReverseProxyFilter.class);
	
	/**
	 * Lower-case names work because servlet header lookup is case-insensitive.
	 */
	private static final String PROTO_HEADER = "x-forwarded-proto";
	private static final String HOST_HEADER = "x-forwarded-host";
	private static final String PORT_HEADER = "x-forwarded-port";
	private static final String PREFIX_HEADER = "x-forwarded-prefix";
	
	@Override
	public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		chain.doFilter(new RequestWrapper(request), response);
	}
	
	/**
	 * Holds the result of splitting an X-Forwarded-Host value; a port of -1 means the value
	 * carried no port.
	 */
	private static class HostnamePort {
		public final String hostname;
		public final int port;
		
		/**
		 * Parses hostname and port from {@code hostnamePort} parameter. {@code hostnamePort} may contain hostname only, or hostname and port separated by colon.
		 * @param hostnamePort
		 * @throws NumberFormatException if port number cannot be parsed.
		 */
		public HostnamePort(String hostnamePort) throws NumberFormatException {
			String hostname = UnicodeBlanks.trim(hostnamePort);
			int port = -1;
			if (!StringUtils.isEmpty(hostname) && hostname.contains(":")) {
				// Splits at the last colon: "proxy:8443" gives hostname "proxy" and port 8443,
				// while "proxy:" gives hostname "proxy" and port -1.
				int pos = hostname.lastIndexOf(':');
				String portStr = UnicodeBlanks.trim(hostname.substring(pos + 1));
				hostname = hostname.substring(0, pos);
				if (!StringUtils.isEmpty(portStr)) {
					// A non-numeric port throws NumberFormatException, which the RequestWrapper
					// constructor catches and logs.
					port = Integer.parseInt(portStr);
				}
			}
			this.hostname = hostname;
			this.port = port;
		}
	}
	

	public static class RequestWrapper extends HttpServletRequestWrapper {
		
		private final String scheme;
		private final String serverName;
		private final int serverPort;
		
		private final String contextPath;
		
		private final String requestURI;
		
		public RequestWrapper(HttpServletRequest request) {
			super(request);
			
			String scheme = request.getScheme();
			String serverName = request.getServerName();
			int serverPort = request.getServerPort();
			
			String contextPath = request.getContextPath();
			
			// Each header is trimmed before the emptiness check, so a header of spaces is treated
			// as absent.
			String xfProto = getForwardedHeader(request, PROTO_HEADER);
			if (!StringUtils.isEmpty(xfProto)) {
				scheme = xfProto;
			}
			
			String xfHost = getForwardedHeader(request, HOST_HEADER);
			if (!StringUtils.isEmpty(xfHost)) {
				try {
					HostnamePort hostnamePort = new HostnamePort(xfHost);
					serverName = hostnamePort.hostname;
					// The server port is taken from the host header only when that header carried
					// one; otherwise the container port stays.
					if (hostnamePort.port >= 0) {
						serverPort = hostnamePort.port;
					}
				} catch (NumberFormatException e) {
					logger.warn("Invalid X-Forwarded-Host header value: " + xfHost, e);
				}
			}
			
			// The port header is applied after the host header, so it wins: with X-Forwarded-Host
			// "proxy:8080" and X-Forwarded-Port "443", the port becomes 443.
			String xfPort = getForwardedHeader(request, PORT_HEADER);
			if (!StringUtils.isEmpty(xfPort)) {
				try {
					int portNumber = Integer.parseInt(xfPort);
					// A negative port such as "-5" parses fine but is ignored, leaving the earlier
					// port.
					if (portNumber >= 0) {
						serverPort = portNumber;
					}
				} catch (NumberFormatException e) {
					logger.warn("Invalid X-Forwarded-Port header value: " + xfPort, e);
				}
			}
			
			String xfPrefix = getForwardedHeader(request, PREFIX_HEADER);
			if (!StringUtils.isEmpty(xfPrefix)) {
				contextPath = xfPrefix;
			}
			this.scheme = scheme;
			this.serverName = serverName;
			this.serverPort = serverPort;
			this.contextPath = contextPath;
			
			String requestURI = request.getRequestURI();
			String actualContextPath = request.getContextPath();
			// The URI is rewritten only when the prefix differs and the URI starts with the
			// container context path. Example: context "/app", prefix "/api/app" and URI "/app/x"
			// give "/api/app/x".
			if (!Objects.equals(contextPath, actualContextPath) && requestURI.startsWith(actualContextPath)) {
				requestURI = replacePrefix(requestURI, actualContextPath, contextPath);
			}
			this.requestURI = requestURI;
		}
		
		private String replacePrefix(String target, String oldPrefix, String newPrefix) {
			// LITERAL makes regex characters in the old prefix match as plain text.
			// quoteReplacement does the same for '$' and '\' in the new prefix. Since the caller
			// checked startsWith, the first match is the leading prefix.
			Pattern pattern = Pattern.compile(oldPrefix, Pattern.LITERAL);
			Matcher m = pattern.matcher(target);
			
			return m.replaceFirst(Matcher.quoteReplacement(newPrefix));
		}
		
		private String getForwardedHeader(HttpServletRequest request, String headerName) {
			return UnicodeBlanks.trim(request.getHeader(headerName));
		}
		
		/**
		 * This overload builds the URL from the getters of the request passed in, not from the
		 * wrapper's forwarded values, using the same default-port rules as getRequestURL().
		 */
		public StringBuffer getRequestURL(HttpServletRequest request) {
			StringBuffer url = new StringBuffer();
		   	String scheme = request.getScheme();
		    int port = request.getServerPort();
		    if (port < 0) {
		    	port = 80; // unknown port defaults to the HTTP port
		    }
		
		    url.append(scheme);
		    url.append("://");
		    url.append(request.getServerName());
		    // The port is written only when it is not the scheme's default: "https" on 443 gives
		    // no port, "http" on 8080 gives ":8080".
		    if ((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
		    	url.append(':');
		    	url.append(port);
		    }
		    url.append(request.getRequestURI());
		
		    return url;		
		}
		
		@Override
		public String getContextPath() {
			return contextPath;
		}
		
		@Override
		public String getScheme() {
			return scheme;
		}
		
		@Override
		public String getServerName() {
			return serverName;
		}
		
		@Override
		public int getServerPort() {
			return serverPort;
		}
		
		@Override
		public String getRequestURI() {
			return requestURI;
		}
		
		@Override
		public StringBuffer getRequestURL() {
	        // Uses the overridden getters, so the URL reflects the forwarded scheme, host, port
	        // and rewritten URI.
	        StringBuffer url = new StringBuffer();
	        String scheme = getScheme();
	        int port = getServerPort();
	        // An unknown port of -1 becomes 80; with the scheme "https" this appends ":80",
	        // because 80 is not the https default.
	        if (port < 0) {
	            port = 80; // unknown port defaults to the HTTP port
	        }
	
	        url.append(scheme);
	        url.append("://");
	        url.append(getServerName());
	        if ((scheme.equals("http") && (port != 80)) || (scheme.equals("https") && (port != 443))) {
	            url.append(':');
	            url.append(port);
	        }
	        url.append(getRequestURI());
	
	        return url;
	    }
	}
}
