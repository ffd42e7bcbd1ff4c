/*
 * Starts the post-initialization work and serves no requests itself. `init` starts a
 * `PostInitThread` and passes it a factory that builds the Spring web application context. The
 * factory builds a servlet environment with the requested active profiles and puts the server
 * configuration first among its property sources. It then publishes a `ContextLoader` as a servlet
 * context attribute, initializes the context and keeps it for `getContext`. `init` returns right
 * after starting the thread, so the "done" log line means the thread was started, not that the
 * context exists.
 */
package com.tordarel.server;

import com.tordarel.server.api.sandbox.AbstractClusterServlet;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.config.ServletContextPropertySource;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StandardServletEnvironment;

public class InitializationDoneServlet extends AbstractClusterServlet {

	private static final long serialVersionUID2 = 2074222188608759459L;

	private static Logger log = Logger.getLogger(InitializationDoneServlet.class);

	/**
	 * Keys that the progress servlet reads to report the initialized or failed state; this class
	 * never sets them.
	 */
	public static final String APP_ATTRIBUTE_KEY_CLOVER_INITIALIZED = "CLOVER_INITIALIZED";
	public static final String APP_ATTRIBUTE_KEY_INITIALIZATION_FAILED_EXCEPTION = "INITIALIZATION_FAILED_EXCEPTION";

	/**
	 * Attribute key under which `initContext` publishes the `ContextLoader` it creates.
	 */
	public static final String APP_ATTRIBUTE_KEY_SPRING_CONTEXT_LOADER = "SPRING_CONTEXT_LOADER";

	/**
	 * Transient because the servlet is serializable and a `ServletContext` need not be; the inner
	 * factory reads it.
	 */
	private transient ServletContext servletContext;
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Every request fails with a `ServletException`; the servlet is used only for what its
		// `init` does.
		throw new ServletException(new UnsupportedOperationException("service"));
	}
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Must be assigned before the thread starts, because the factory's `initContext` reads
		// this field.
		this.servletContext = config.getServletContext();
		try {
			final PostInitThread initThread = new PostInitThread(servletContext, new WebContextFactory());
			initThread.start();
			
			log.info("JEE app initialization done");
		} catch (Exception e) {
			log.error("servlet", e);
			throw new ServletException(e);
		}
	}
	
	private class WebContextFactory implements PostInitThread.ISpringContextFactory {
		
		/**
		 * Stays null until `initContext` finishes; until then `getContext` throws
		 * `IllegalStateException`.
		 */
		private WebApplicationContext context = null;

		@Override
		public ApplicationContext getContext() {
			if (context == null) {
				throw new IllegalStateException("Context not initialized yet");
			}
			
			return context;
		}

		@Override
		public ApplicationContext initContext(List<String> activeProfiles) {
			log.info("Initializing ApplicationContext with profiles: " + activeProfiles);
			
			final StandardServletEnvironment env = new StandardServletEnvironment();
			env.setActiveProfiles(activeProfiles.toArray(new String[activeProfiles.size()]));
			// `addFirst` gives server configuration values precedence over the environment's other
			// property sources.
			env.getPropertySources().addFirst(new ServletContextPropertySource(ServerConfiguration.getInstance(servletContext)));

			final SpringApplicationContext springAppContext = new SpringApplicationContext();
			springAppContext.setEnvironment(env);
			
			final ContextLoader contextLoader = new ContextLoader(springAppContext);
			// The loader is published before the context is initialized, so the attribute is
			// present even if initialization throws.
			servletContext.setAttribute(APP_ATTRIBUTE_KEY_SPRING_CONTEXT_LOADER, contextLoader);
			
			contextLoader.initWebApplicationContext(servletContext);
			// Assigned only after `initWebApplicationContext` returns normally; if it throws,
			// `getContext` keeps failing.
			context = springAppContext;
			
			return context;
		}
		
	}
}
