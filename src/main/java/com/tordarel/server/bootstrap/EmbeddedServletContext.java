/*
 * Gives server code that expects a ServletContext the web application's resources and settings,
 * with no container around it. Single resources go through existingFile, which tries the web
 * application directory and then the built directory through file(). Only when both miss does it
 * go on to classPathResource, which tries the names from classPathNames in turn. getResourcePaths
 * lists directories the same way, falling back to classPathChildren. The constructor must set both
 * directories before readContextParameters, which reads web.xml through that same lookup.
 * Attributes are held in a concurrent map; init parameters, session settings and encodings are
 * plain fields without synchronization.
 */
package com.tordarel.server.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Servlet context for running the server application without a servlet container (see
 * EmbeddedServerDemo). Resources come from the web application directory (system property
 * "server.webapp.dir", by default src/main/webapp under the working directory), then from the part
 * of the web application the build makes (system property "server.webapp.built.dir", by default
 * target/worker-webapp: /WEB-INF/worker, /WEB-INF/tomcat, /WEB-INF/lib), and, where neither
 * directory has such an entry, from the class path: "/WEB-INF/x" as "META-INF/x" (the layout of a
 * standalone run, see ServerConfiguration.modifyResourcePathForStandaloneRun) or as "WEB-INF/x"
 * (the web application directory itself on the class path), any other "/x" as "x". Paths already
 * in the standalone form "classpath:META-INF/x" are taken as "/WEB-INF/x". The context parameters
 * of the directory's WEB-INF/web.xml are the initial init parameters, and the temp directory
 * attribute points at a directory of its own, as a container provides them; attributes and init
 * parameters then live in memory. There is no container, so nothing can be dispatched to and no
 * servlets, filters or listeners can be added.
 */
public class EmbeddedServletContext implements ServletContext {

	private static final Logger log = Logger.getLogger(EmbeddedServletContext.class);

	public static final String WEBAPP_DIR_PROPERTY = "server.webapp.dir";

	public static final String BUILT_WEBAPP_DIR_PROPERTY = "server.webapp.built.dir";

	/** Attribute of the context's temp directory (a File), which every container provides. */
	public static final String TEMP_DIR_ATTRIBUTE = "javax.servlet.context.tempdir";

	/**
	 * Both prefixes end with a slash, so normalize turns "classpath:META-INF/a/b" into
	 * "/WEB-INF/a/b" with no doubled or missing separator.
	 */
	private static final String WEB_INF = "/WEB-INF/";
	private static final String STANDALONE_PREFIX = "classpath:META-INF/";

	private final File webappDir;
	private final File builtWebappDir;
	private final String contextPath;
	/**
	 * ConcurrentHashMap rejects null keys and values, which is why setAttribute removes the name
	 * when given a null object.
	 */
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	/**
	 * Insertion order keeps the web.xml order of the context parameters in getInitParameterNames.
	 */
	private final Map<String, String> initParameters = new LinkedHashMap<>();
	private final EmbeddedSessionCookieConfig sessionCookieConfig = new EmbeddedSessionCookieConfig();
	private Set<SessionTrackingMode> sessionTrackingModes = EnumSet.of(SessionTrackingMode.COOKIE);
	/**
	 * Minutes, as the Servlet API counts session timeouts; 30 is returned until setSessionTimeout
	 * changes it.
	 */
	private int sessionTimeout = 30;
	private String requestCharacterEncoding;
	private String responseCharacterEncoding;

	public EmbeddedServletContext() {
		// A relative directory is resolved against the working directory, and the empty context
		// path makes this the root context.
		this(new File(System.getProperty(WEBAPP_DIR_PROPERTY, "src/main/webapp")), "");
	}

	public EmbeddedServletContext(File webappDir, String contextPath) {
		// Made absolute once, so file() compares canonical paths against a fixed root.
		this.webappDir = webappDir.getAbsoluteFile();
		// The property is read at construction, so changing it later does not move an existing
		// context.
		this.builtWebappDir = new File(System.getProperty(BUILT_WEBAPP_DIR_PROPERTY, "target/worker-webapp")).getAbsoluteFile();
		this.contextPath = contextPath;
		// Must follow the two directory assignments: reading web.xml goes through
		// getResourceAsStream and existingFile, which use both fields.
		readContextParameters();
		// Set after the web.xml parameters are read; setAttribute can replace it later.
		attributes.put(TEMP_DIR_ATTRIBUTE, createTempDir());
	}

	/** The context parameters of WEB-INF/web.xml, as a container reads them. */
	private void readContextParameters() {
		// Found like any resource: the web application directory, the built directory, then
		// META-INF/web.xml or WEB-INF/web.xml on the class path. With none of them the context
		// starts with no parameters.
		InputStream in = getResourceAsStream("/WEB-INF/web.xml");
		if (in == null) {
			return;
		}
		try (InputStream webXml = in) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness lets getElementsByTagNameNS("*", …) match context-param elements
			// both with and without the Java EE namespace.
			factory.setNamespaceAware(true);
			// This feature is specific to the Xerces parser; a parser that does not know it throws
			// here, and the catch below then leaves the context without parameters.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Matches context-param elements at any depth, in document order.
			NodeList params = factory.newDocumentBuilder().parse(webXml).getElementsByTagNameNS("*", "context-param");
			for (int i = 0; i < params.getLength(); i++) {
				Element param = (Element) params.item(i);
				String name = childText(param, "param-name");
				// A context-param without a param-name is skipped. A missing param-value is stored
				// as "", and a repeated name keeps the last value.
				if (name != null) {
					String value = childText(param, "param-value");
					initParameters.put(name, value == null ? "" : value);
				}
			}
		} catch (Exception e) {
			// A parse or I/O failure only logs a warning, so the context starts without these
			// parameters.
			log.warn("Context parameters of WEB-INF/web.xml cannot be read: " + e.getMessage(), e);
		}
	}

	private static String childText(Element parent, String localName) {
		// Searches all descendants and takes the first in document order; the trim drops layout
		// whitespace, so a value written as "\n    x\n  " becomes "x".
		NodeList children = parent.getElementsByTagNameNS("*", localName);
		return children.getLength() == 0 ? null : children.item(0).getTextContent().trim();
	}

	private static File createTempDir() {
		try {
			// Each context gets a fresh directory with a random suffix after "embedded-server-".
			File dir = Files.createTempDirectory("embedded-server-").toFile();
			// File.deleteOnExit removes a directory only if it is empty at exit, so files left
			// inside keep it on disk.
			dir.deleteOnExit();
			return dir;
		} catch (IOException e) {
			log.warn("Cannot create a temp directory of the context, the system temp directory is used: " + e.getMessage());
			// The fallback is the shared system temp directory, so files there may meet those of
			// other programs.
			return new File(System.getProperty("java.io.tmpdir"));
		}
	}

	/** The context path of a path given in the standalone form "classpath:META-INF/x" ("/WEB-INF/x"). */
	private static String normalize(String path) {
		// Only the standalone prefix is rewritten: "classpath:META-INF/worker/x.jar" becomes
		// "/WEB-INF/worker/x.jar". Any other path is returned unchanged.
		if (path.startsWith(STANDALONE_PREFIX)) {
			return WEB_INF + path.substring(STANDALONE_PREFIX.length());
		}
		return path;
	}

	private static File file(File dir, String path) {
		String normalized = normalize(path);
		// The leading slash is cut so new File(dir, …) resolves under dir; "/" and "" both give
		// dir itself.
		String relative = normalized.startsWith("/") ? normalized.substring(1) : normalized;
		File f = new File(dir, relative);
		try {
			// no escaping the web application directory through ".."
			String root = dir.getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links before the comparison.
			String canonical = f.getCanonicalPath();
			// Adding the separator keeps a sibling from passing: with root "/srv/app",
			// "/srv/app2/x" does not start with "/srv/app/" and gives null.
			if (!canonical.equals(root) && !canonical.startsWith(root + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			// A path that cannot be made canonical counts as absent.
			return null;
		}
		return f;
	}

	/** The existing file of a path in the web application directory or else in its built part, or null. */
	private File existingFile(String path) {
		// The web application directory wins: a file present in both directories is taken from
		// webappDir.
		for (File dir : new File[] {webappDir, builtWebappDir}) {
			File f = file(dir, path);
			if (f != null && f.exists()) {
				return f;
			}
		}
		return null;
	}

	/** The class path names a context path can have, in the order they are tried. */
	private static List<String> classPathNames(String path) {
		String normalized = normalize(path);
		String relative = normalized.startsWith("/") ? normalized.substring(1) : normalized;
		List<String> names = new ArrayList<>();
		// Only "/WEB-INF/…" gets the META-INF name, tried first. "/WEB-INF/web.xml" gives
		// ["META-INF/web.xml", "WEB-INF/web.xml"], while "/index.html" gives just ["index.html"].
		if (normalized.startsWith(WEB_INF)) {
			names.add("META-INF/" + normalized.substring(WEB_INF.length()));
		}
		names.add(relative);
		return names;
	}

	/** The class path resource of a context path, null when there is none. */
	private URL classPathResource(String path) {
		for (String name : classPathNames(path)) {
			// The empty name, from "/", is not looked up. Names holding ".." are passed over.
			if (name.isEmpty() || name.contains("..")) {
				continue;
			}
			// The first match in the loader's search order is returned, so a later class path
			// entry with the same name is hidden.
			URL url = getClassLoader().getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	/**
	 * The names of the entries of a class path directory (directories ending with "/"), null when
	 * the class path has no such directory.
	 */
	private Set<String> classPathChildren(String path) {
		for (String name : classPathNames(path)) {
			if (name.contains("..")) {
				continue;
			}
			// A trailing slash makes it a directory name; the empty name stays empty, so "/" lists
			// the entries of the class path roots.
			String dirName = name.isEmpty() || name.endsWith("/") ? name : name + "/";
			Set<String> children = new TreeSet<>();
			boolean found = false;
			try {
				// Every class path entry holding the directory contributes, and their children
				// merge into one sorted set without duplicates.
				Enumeration<URL> urls = getClassLoader().getResources(dirName);
				while (urls.hasMoreElements()) {
					URL url = urls.nextElement();
					if ("file".equals(url.getProtocol())) {
						File dir = new File(url.toURI());
						File[] files = dir.listFiles();
						if (files != null) {
							// A file URL counts as found only when it lists as a directory; a
							// plain file with that name does not.
							found = true;
							for (File child : files) {
								children.add(child.getName() + (child.isDirectory() ? "/" : ""));
							}
						}
					} else if ("jar".equals(url.getProtocol())) {
						// A jar URL counts as found before its entries are read, so an empty or
						// unreadable match still stops the search at this name.
						found = true;
						JarURLConnection connection = (JarURLConnection) url.openConnection();
						// Without caches getJarFile yields a JarFile of its own, so closing it
						// below leaves no shared cached instance closed for other users.
						connection.setUseCaches(false);
						try (JarFile jar = connection.getJarFile()) {
							// A URL naming the jar root has no entry name, and then every entry of
							// the jar is considered.
							String entryPrefix = connection.getEntryName() == null ? "" : connection.getEntryName();
							if (!entryPrefix.isEmpty() && !entryPrefix.endsWith("/")) {
								entryPrefix += "/";
							}
							for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
								String entry = entries.nextElement().getName();
								// The length test leaves out the directory's own entry.
								if (entry.length() > entryPrefix.length() && entry.startsWith(entryPrefix)) {
									String rest = entry.substring(entryPrefix.length());
									int slash = rest.indexOf('/');
									// Only immediate children are kept: with prefix
									// "META-INF/worker/", the entry "META-INF/worker/lib/a.jar"
									// yields "lib/".
									children.add(slash < 0 ? rest : rest.substring(0, slash + 1));
								}
							}
						}
					}
				}
			} catch (IOException | URISyntaxException | RuntimeException e) {
				// Failures are logged only at debug; children gathered before the failure are
				// still returned if found was set.
				log.debug("Class path directory " + dirName + " cannot be listed: " + e.getMessage(), e);
			}
			// The first name that lists anything wins, so META-INF children are never merged with
			// WEB-INF ones.
			if (found) {
				return children;
			}
		}
		return null;
	}

	@Override
	public String getContextPath() {
		return contextPath;
	}

	@Override
	public ServletContext getContext(String uripath) {
		// With the empty context path every non-null URI returns this context.
		return uripath != null && uripath.startsWith(contextPath) ? this : null;
	}

	@Override
	public int getMajorVersion() {
		// Reports Servlet API 4.0 for both the supported and the effective version.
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
		// The JDK guesses from the file name's extension and returns null for an unknown one.
		return URLConnection.guessContentTypeFromName(file);
	}

	@Override
	public Set<String> getResourcePaths(String path) {
		if (path == null) {
			return null;
		}
		// Results are the given path plus a slash plus the child name, with a trailing slash on
		// directories: "/WEB-INF" gives entries like "/WEB-INF/lib/".
		String prefix = path.endsWith("/") ? path : path + "/";
		Set<String> result = new TreeSet<>();
		boolean found = false;
		// Both directories are listed and merged, unlike existingFile, which stops at the first
		// hit.
		for (File root : new File[] {webappDir, builtWebappDir}) {
			File dir = file(root, path);
			if (dir != null && dir.isDirectory()) {
				found = true;
				File[] children = dir.listFiles();
				if (children != null) {
					for (File child : children) {
						result.add(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
					}
				}
			}
		}
		// The class path is consulted only when neither directory has the path; null when nothing
		// anywhere does.
		if (found) {
			return result;
		}
		Set<String> children = classPathChildren(path);
		if (children == null) {
			return null;
		}
		for (String child : children) {
			result.add(prefix + child);
		}
		return result;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException {
		// The standalone form "classpath:META-INF/…" is accepted besides paths starting with "/";
		// null and relative paths throw.
		if (path == null || !(path.startsWith("/") || path.startsWith(STANDALONE_PREFIX))) {
			throw new MalformedURLException("Resource path must start with '/': " + path);
		}
		File f = existingFile(path);
		if (f != null) {
			return f.toURI().toURL();
		}
		return classPathResource(path);
	}

	@Override
	public InputStream getResourceAsStream(String path) {
		try {
			URL url = getResource(path);
			// The caller owns the opened stream and must close it.
			return url == null ? null : url.openStream();
		} catch (IOException e) {
			// Any I/O failure, including a malformed path, gives null rather than an exception.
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
		// Plain messages are logged at info, messages with a throwable at error.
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

	/**
	 * The file of a path in the web application directory; without the directory, the file of a
	 * class path resource kept in a directory; otherwise null (e.g. inside a jar).
	 */
	@Override
	public String getRealPath(String path) {
		// A null or empty path means the root.
		String p = path == null || path.isEmpty() ? "/" : path;
		File f = existingFile(p);
		// A path absent from both directories still maps into the web application directory when
		// that directory exists, so "/WEB-INF/new.txt" gives a file that can be created there. The
		// built directory is used only for paths that exist.
		if (f == null && webappDir.isDirectory()) {
			f = file(webappDir, p);
		}
		if (f != null) {
			return f.getAbsolutePath();
		}
		URL url = classPathResource(p);
		// Only class path resources in a directory have a file path; inside a jar the result is
		// null.
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI()).getAbsolutePath();
			} catch (URISyntaxException | IllegalArgumentException e) {
				return null;
			}
		}
		return null;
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
		// The first value stays: a name from web.xml or set earlier is not replaced, and false is
		// returned.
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
		// A null object removes the attribute, as the Servlet API defines.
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

	/**
	 * Builds the exception; the unsupported methods throw it.
	 */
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
		// The copy keeps later changes to the caller's set out of this context. EnumSet.copyOf
		// throws IllegalArgumentException for an empty set that is not itself an EnumSet.
		this.sessionTrackingModes = EnumSet.copyOf(sessionTrackingModes);
	}

	@Override
	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		// COOKIE is returned whatever setSessionTrackingModes was given.
		return EnumSet.of(SessionTrackingMode.COOKIE);
	}

	@Override
	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		// A copy, so callers cannot change the stored modes.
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
		// Class path lookups follow the calling thread's context class loader, so the same path
		// can resolve differently on threads with different loaders.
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
		// Any value is stored, zero and negative ones included.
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
		/**
		 * The defaults are the usual servlet session cookie: "JSESSIONID", HTTP only, not secure.
		 * A max age of -1 keeps the cookie only for the browser session.
		 */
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
