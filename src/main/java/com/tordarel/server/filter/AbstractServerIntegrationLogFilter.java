/*
 * Writes one integration-log line per HTTP request when the server configuration enables it. The
 * response is wrapped in TimingResponseWrapper, which records the start time, any sendError code
 * and a decoded X-Error header. After the chain returns, the line is assembled as the user, then
 * the subclass details, then a SUCCESS or FAILED suffix with the elapsed milliseconds.
 */
package com.tordarel.server.filter;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.persistent.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Superclass for HTTP filters which log requests to the server integration log.
 */
public abstract class AbstractServerIntegrationLogFilter extends AbstractHttpFilter {

	protected static final Logger integrationLogger = Logger.getLogger("serverIntegrationLog");

	protected boolean loggingEnabled;
	
	@Override
	public void init(FilterConfig cfg) throws ServletException {
		super.init(cfg);
		
		// Read once at init, so a configuration change takes effect only when the filter is
		// initialised again.
		loggingEnabled = getConfiguration().getBooleanProperty("logging.logger.server_integration.enabled");
	}
	
	@Override
	public void doFilter(HttpServletRequest req, HttpServletResponse resp, FilterChain chain) throws IOException, ServletException {
		if (!loggingEnabled) {
			chain.doFilter(req, resp);
		} else {
			// The wrapper's start time is taken here, so the logged duration also covers the user
			// lookup and the request details built before the chain runs.
			doLoggedFilter(req, new TimingResponseWrapper(resp), chain);
		}
	}
	
	private void doLoggedFilter(HttpServletRequest req, TimingResponseWrapper resp, FilterChain chain) throws IOException, ServletException {
		StringBuilder sb = new StringBuilder();
		
		// user=<username> followed by request-specific details
		sb.append("user=").append(getUserName(req));
		// User and details are captured before the chain runs, so only a token that an earlier
		// filter stored on the request can be named; e.g. the line starts "user=admin" followed by
		// whatever the subclass appends.
		appendRequestDetails(req, sb);
		
		try {
			chain.doFilter(req, resp);
			
			// Only sendError marks a failure; a status code set any other way still logs SUCCESS.
			if (resp.isError()) {
				// FAILED duration=<time> ms, message=<message>
				appendFailure(resp, sb);
				integrationLogger.error(sb.toString());
			} else {
				// SUCCESS duration=<time> ms
				appendSuccess(resp, sb);
				integrationLogger.info(sb.toString());
			}
		} catch (IOException | ServletException e) {
			// FAILED duration=<time> ms
			appendException(resp, e, sb);
			// Checked exceptions are logged with their stack trace and rethrown unchanged; runtime
			// exceptions leave the try without a log entry.
			integrationLogger.error(sb.toString(), e);

			throw e;
		}
	}

	/**
	 * Subclasses should override this method to append request-specific details.
	 */
	protected abstract void appendRequestDetails(HttpServletRequest req, StringBuilder sb);

	protected void appendSuccess(TimingResponseWrapper resp, StringBuilder sb) {
		sb.append(" SUCCESS ").append("duration=").append(resp.getDurationMillis()).append(" ms");
	}
	
	protected void appendFailure(TimingResponseWrapper resp, StringBuilder sb) {
		sb.append(" FAILED ").append("duration=").append(resp.getDurationMillis()).append(" ms");
		// The message comes from an X-Error header, so a failure without that header logs only the
		// duration, e.g. " FAILED duration=40 ms".
		if (resp.getErrorMessage() != null) {
			sb.append(", message=").append(resp.getErrorMessage());
		}
	}
	
	protected void appendException(TimingResponseWrapper resp, Throwable e, StringBuilder sb) {
		sb.append(" FAILED ").append("duration=").append(resp.getDurationMillis()).append(" ms");
	}
	
	private String getUserName(ServletRequest req) {
		try {
			// The token is the value AuthenticationFilter stores under REQUEST_TOKEN_ATTR; a
			// missing or non-String value returns <unknown> without touching the facade.
			Object token = req.getAttribute(AuthenticationFilter.REQUEST_TOKEN_ATTR);
			
			if (!(token instanceof String)) {
				return "<unknown>";
			}
			
			ServerFacade serverFacade = getServerFacade();
			
			if (serverFacade == null) {
				return "<unknown>";
			}
			
			User user = serverFacade.getUser((String)token);
			
			if (user == null) {
				return "<unknown>";
			}
			
			return user.getUsername();
		} catch (Exception e) {
			return "<unknown>";
		}
	}
	
	/**
	 * Returns the server facade, or {@code null} if no web application
	 * context is available.
	 * 
	 * @see com.tordarel.server.filter.AbstractHttpFilter#getServerFacade()
	 */
	@Override
	protected ServerFacade getServerFacade() {
		ApplicationContext context = getWebAppContext();
		// Unlike the inherited version, this returns null when there is no web application
		// context, which getUserName turns into <unknown>.
		if (context != null) {
			return (ServerFacade) context.getBean("serverFacade");
		} else {
			return null;
		}
	}
	
	private ServerConfiguration getConfiguration() {
		return ServerConfiguration.getInstance(servletContext);
	}
	
	protected static class TimingResponseWrapper extends HttpServletResponseWrapper {

		private final long startTime = System.nanoTime();
		
		private Integer errorCode;
		private String errorMessage;

		public TimingResponseWrapper(HttpServletResponse response) {
			super(response);
		}
		
		public long getDurationMillis() {
			return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
		}
		
		public boolean isError() {
			return errorCode != null;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}
		
		@Override
		public void setHeader(String name, String value) {
			super.setHeader(name, value);
			
			if ("X-Error".equals(name) && value != null) {
				try {
					// URL-decoded, e.g. "Bad%20input" becomes "Bad input"; UTF-8 is always
					// supported, so the catch is not reached. Only setHeader is intercepted, not
					// addHeader.
					errorMessage = URLDecoder.decode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		
		@Override
		public void sendError(int sc) throws IOException {
			super.sendError(sc);
			errorCode = sc;
		}
		
		@Override
		public void sendError(int sc, String msg) throws IOException {
			super.sendError(sc, msg);
			errorCode = sc;
		}
		
	}
	
}
