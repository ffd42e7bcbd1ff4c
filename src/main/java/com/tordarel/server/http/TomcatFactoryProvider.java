/*
 * Builds the Tomcat-based HTTP server factory lazily, on the first getServerFactory call, inside a
 * separate URLClassLoader whose URLs are the resources listed under /WEB-INF/tomcat. That loader's
 * parent is a MultiParentClassLoader joining two loaders: a FilterClassLoader over this class's
 * own loader with included and excluded packages, and a TomcatFilterClassLoader over the system
 * loader. The loader and factory are kept together in one holder. setServletContext must run
 * before the first getServerFactory, and dispose closes the loader.
 */
package com.tordarel.server.http;

import com.tordarel.http.server.HttpServerFactory;
import com.tordarel.server.facade.api.exceptions.CloverServerException;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetel.util.classloader.FilterClassLoader;
import org.jetel.util.classloader.MultiParentClassLoader;

/**
 * Provides the Tomcat HTTP server factory in a filtered class loader.
 */
public class TomcatFactoryProvider implements HttpServerFactoryProvider {

	private static final Logger log = Logger.getLogger(TomcatFactoryProvider.class);

	private ServletContext servletContext;
	/**
	 * Stays null until the first successful creation, and then both of its fields are set.
	 */
	private ServerFactoryHolder holder;

	private static class ServerFactoryHolder {
		URLClassLoader classLoader;
		HttpServerFactory serverFactory;
	}

	@Override
	public synchronized HttpServerFactory getServerFactory() {
		// The synchronized check builds the holder once; if creation throws, holder stays null and
		// the next call tries again.
		if (holder == null) {
			holder = createServerFactoryHolder();
		}
		return holder.serverFactory;
	}

	@Override
	public synchronized void dispose() {
		// Only the loader is closed; holder keeps its reference to the factory.
		if (holder != null && holder.classLoader != null) {
			try {
				holder.classLoader.close();
			} catch (Exception exc) {
				log.error("Could not close HTTP server factory class loader", exc);
			}
		}
	}

	private ServerFactoryHolder createServerFactoryHolder() {
		ServerFactoryHolder result = new ServerFactoryHolder();
		try {
			// This needs servletContext to have been set already, otherwise the call throws a
			// NullPointerException, which is wrapped below.
			Set<String> resourcePaths = servletContext.getResourcePaths("/WEB-INF/tomcat");
			List<URL> list = new ArrayList<URL>(resourcePaths.size());
			for (String path: resourcePaths) {
				list.add(servletContext.getResource(path));
			}

			FilterClassLoader loader = new FilterClassLoader(getClass().getClassLoader());
			loader.addIncludedPackages(new String[] {"javax.servlet", "org.slf4j", "com.tordarel.http.server"});
			loader.addExcludedPackages(new String[] {"javax.security"});
			TomcatFilterClassLoader tomcatLoader = new TomcatFilterClassLoader(ClassLoader.getSystemClassLoader());
			MultiParentClassLoader parentLoader = new MultiParentClassLoader(loader, true, new ClassLoader[] {tomcatLoader});

			result.classLoader = new URLClassLoader(list.toArray(new URL[list.size()]), parentLoader);

			// The class is loaded and initialized through the new loader; a failed cast or
			// instantiation ends up in the catch below.
			result.serverFactory = (HttpServerFactory) Class.forName("com.tordarel.http.server.tomcat.TomcatServerFactory",
					true, result.classLoader).newInstance();
			return result;
		} catch (Exception exc) {
			// Closes the half-built loader so its URLs are not left open, then wraps the cause.
			if (result.classLoader != null) {
				IOUtils.closeQuietly(result.classLoader);
			}
			throw new CloverServerException(exc);
		}
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
