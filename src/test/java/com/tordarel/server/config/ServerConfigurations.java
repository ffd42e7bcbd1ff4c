package com.tordarel.server.config;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockServletContext;

/**
 * Builds a server configuration of its own for a test, read from a web application folder and
 * servlet init parameters, without touching the process-wide instance of
 * {@link ServerConfiguration#getInstance(javax.servlet.ServletContext)}.
 */
public final class ServerConfigurations {

	/** The web application of the project, with its bundled /WEB-INF/config.properties. */
	public static final String PROJECT_WEBAPP = "src/main/webapp";

	private ServerConfigurations() {
	}

	public static MockServletContext servletContext(String webappDir, Map<String, String> initParameters) {
		// The "file:" base with a file system loader makes the context's resource paths resolve
		// under the given folder.
		MockServletContext context = new MockServletContext("file:" + webappDir, new FileSystemResourceLoader());
		initParameters.forEach(context::addInitParameter);
		return context;
	}

	/** @return a loaded configuration, as getInstance makes it, but not registered as the instance */
	public static ServerConfiguration load(String webappDir, Map<String, String> initParameters) {
		try {
			// The constructor is called through reflection, as setAccessible shows it may not be
			// reachable; calling it directly keeps the instance out of getInstance.
			Constructor<ServerConfiguration> constructor = ServerConfiguration.class.getDeclaredConstructor(javax.servlet.ServletContext.class);
			constructor.setAccessible(true);
			ServerConfiguration configuration = constructor.newInstance(servletContext(webappDir, initParameters));
			// reset is called before the configuration is returned.
			configuration.reset();
			return configuration;
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
