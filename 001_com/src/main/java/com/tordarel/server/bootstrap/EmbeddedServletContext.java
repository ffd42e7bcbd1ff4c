package com.tordarel.server.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.apache.log4j.Logger;

/**
 * Servlet context for running the server application without a servlet container (see
 * EmbeddedServerDemo). Resources come from the web application directory (system property
 * "server.webapp.dir", by default src/main/webapp under the working directory), and, where the
 * directory has no such file, from the class path. Attributes and init parameters live in memory.
 * There is no container, so nothing can be dispatched to and no servlets, filters or listeners
 * can be added.
 */
public class EmbeddedServletContext implements ServletContext {

	private static final Logger log = Logger.getLogger(EmbeddedServletContext.class);

	public static final String WEBAPP_DIR_PROPERTY = "server.webapp.dir";

	private final File webappDir;
	private final String contextPath;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private final Map<String, String> initParameters = new LinkedHashMap<>();
	private final EmbeddedSessionCookieConfig sessionCookieConfig = new EmbeddedSessionCookieConfig();
	private Set<SessionTrackingMode> sessionTrackingModes = EnumSet.of(SessionTrackingMode.COOKIE);
	private int sessionTimeout = 30;
	private String requestCharacterEncoding;
	private String responseCharacterEncoding;

	public EmbeddedServletContext() {
		this(new File(System.getProperty(WEBAPP_DIR_PROPERTY, "src/main/webapp")), "");
	}

	public EmbeddedServletContext(File webappDir, String contextPath) {
		this.webappDir = webappDir.getAbsoluteFile();
		this.contextPath = contextPath;
	}

	private File file(String path) {
		String relative = path.startsWith("/") ? path.substring(1) : path;
		File f = new File(webappDir, relative);
		try {
			// no escaping the web application directory through ".."
			if (!f.getCanonicalPath().startsWith(webappDir.getCanonicalPath())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return f;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public ServletContext getContext(String uripath) {
		return uripath != null && uripath.startsWith(contextPath) ? this : null;
	}

	@Override
	public int getMajorVersion() {
		return 4;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public int getEffectiveMajorVersion() {
		return 4;
	}

	@Override
	public int getEffectiveMinorVersion() {
		return 0;
	}

	@Override
	public String getMimeType(String file) {
		return URLConnection.guessContentTypeFromName(file);
	}

	@Override
	public Set<String> getResourcePaths(String path) {
		File dir = file(path);
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		String prefix = path.endsWith("/") ? path : path + "/";
		Set<String> result = new TreeSet<>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				result.add(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
			}
		}
		return result;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException {
		if (path == null || !path.startsWith("/")) {
			throw new MalformedURLException("Resource path must start with '/': " + path);
		}
		File f = file(path);
		if (f != null && f.exists()) {
			return f.toURI().toURL();
		}
		return getClassLoader().getResource(path.substring(1));
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		try {
			URL url = getResource(path);
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return null; // no container to dispatch to
	}

	@Override
	public RequestDispatcher getNamedDispatcher(String name) {
		return null; // no container to dispatch to
	}

	@Override
	@Deprecated
	public Servlet getServlet(String name) {
		return null; // deprecated: always null by the specification
	}

	@Override
	@Deprecated
	public Enumeration<Servlet> getServlets() {
		return Collections.emptyEnumeration();
	}

	@Override
	@Deprecated
	public Enumeration<String> getServletNames() {
		return Collections.emptyEnumeration();
	}

	@Override
	public void log(String msg) {
		log.info(msg);
	}

	@Override
	@Deprecated
	public void log(Exception exception, String msg) {
		log.error(msg, exception);
	}

	@Override
	public void log(String message, Throwable throwable) {
		log.error(message, throwable);
	}

	@Override
	public String getRealPath(String path) {
		File f = file(path == null ? "/" : path);
		return f == null ? null : f.getAbsolutePath();
	}

	@Override
	public String getServerInfo() {
		return "embedded/1.0";
	}

	@Override
	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}

	@Override
	public boolean setInitParameter(String name, String value) {
		return initParameters.putIfAbsent(name, value) == null;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object object) {
		if (object == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, object);
		}
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public String getServletContextName() {
		return "embedded server";
	}

	private static IllegalStateException noContainer(String what) {
		return new IllegalStateException("No servlet container: cannot " + what);
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		throw noContainer("add servlet " + servletName);
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		throw noContainer("add servlet " + servletName);
	}

	@Override
	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		throw noContainer("add servlet " + servletName);
	}

	@Override
	public ServletRegistration.Dynamic addJspFile(String servletName, String jspFile) {
		throw noContainer("add JSP " + jspFile);
	}

	@Override
	public <T extends Servlet> T createServlet(Class<T> clazz) {
		throw noContainer("create servlet " + clazz.getName());
	}

	@Override
	public ServletRegistration getServletRegistration(String servletName) {
		return null; // no servlet is registered
	}

	@Override
	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return Collections.emptyMap();
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		throw noContainer("add filter " + filterName);
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		throw noContainer("add filter " + filterName);
	}

	@Override
	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		throw noContainer("add filter " + filterName);
	}

	@Override
	public <T extends Filter> T createFilter(Class<T> clazz) {
		throw noContainer("create filter " + clazz.getName());
	}

	@Override
	public FilterRegistration getFilterRegistration(String filterName) {
		return null; // no filter is registered
	}

	@Override
	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return Collections.emptyMap();
	}

	@Override
	public SessionCookieConfig getSessionCookieConfig() {
		return sessionCookieConfig;
	}

	@Override
	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		this.sessionTrackingModes = EnumSet.copyOf(sessionTrackingModes);
	}

	@Override
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return EnumSet.of(SessionTrackingMode.COOKIE);
	}

	@Override
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return EnumSet.copyOf(sessionTrackingModes);
	}

	@Override
	public void addListener(String className) {
		throw noContainer("add listener " + className);
	}

	@Override
	public <T extends EventListener> void addListener(T t) {
		throw noContainer("add listener " + t);
	}

	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		throw noContainer("add listener " + listenerClass.getName());
	}

	@Override
	public <T extends EventListener> T createListener(Class<T> clazz) {
		throw noContainer("create listener " + clazz.getName());
	}

	@Override
	public JspConfigDescriptor getJspConfigDescriptor() {
		return null; // no jsp-config, as the specification allows
	}

	@Override
	public ClassLoader getClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : EmbeddedServletContext.class.getClassLoader();
	}

	@Override
	public void declareRoles(String... roleNames) {
		throw noContainer("declare roles");
	}

	@Override
	public String getVirtualServerName() {
		return "embedded";
	}

	@Override
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	@Override
	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	@Override
	public String getRequestCharacterEncoding() {
		return requestCharacterEncoding;
	}

	@Override
	public void setRequestCharacterEncoding(String encoding) {
		this.requestCharacterEncoding = encoding;
	}

	@Override
	public String getResponseCharacterEncoding() {
		return responseCharacterEncoding;
	}

	@Override
	public void setResponseCharacterEncoding(String encoding) {
		this.responseCharacterEncoding = encoding;
	}

	/** Session cookie settings kept in memory. */
	private static final class EmbeddedSessionCookieConfig implements SessionCookieConfig {
		private String name = "JSESSIONID";
		private String domain;
		private String path;
		private String comment;
		private boolean httpOnly = true;
		private boolean secure;
		private int maxAge = -1;

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void setDomain(String domain) {
			this.domain = domain;
		}

		@Override
		public String getDomain() {
			return domain;
		}

		@Override
		public void setPath(String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public void setComment(String comment) {
			this.comment = comment;
		}

		@Override
		public String getComment() {
			return comment;
		}

		@Override
		public void setHttpOnly(boolean httpOnly) {
			this.httpOnly = httpOnly;
		}

		@Override
		public boolean isHttpOnly() {
			return httpOnly;
		}

		@Override
		public void setSecure(boolean secure) {
			this.secure = secure;
		}

		@Override
		public boolean isSecure() {
			return secure;
		}

		@Override
		public void setMaxAge(int maxAge) {
			this.maxAge = maxAge;
		}

		@Override
		public int getMaxAge() {
			return maxAge;
		}
	}
}
