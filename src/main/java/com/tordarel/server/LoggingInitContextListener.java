package com.tordarel.server;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.logging.ContextClassLoaderLogFilter;
import com.tordarel.server.logging.DelegatingBridgeHandler;
import com.tordarel.server.logging.FilteringSlf4jBridgeHandler;
import com.tordarel.server.logging.LoggerProxy;

import java.util.Objects;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.web.Log4jServletContainerInitializer;
import org.apache.logging.log4j.web.Log4jServletContextListener;
import org.jetel.util.string.StringUtils;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Initializes application logging: Log4j 2 web support and the JUL-SLF4J bridge handler.
 */
public class LoggingInitContextListener extends Log4jServletContextListener {

	/**
	 * This listener extends the Log4j 2 web listener and prepares the configuration, factory and
	 * bridge around its lifecycle.
	 */
	private static final Logger log = LoggerProxy.getLogger(LoggingInitContextListener.class);

	private static final String LOG_FILE_PROPERTY = "runtime.embedded.log.file";

	private FilteringSlf4jBridgeHandler bridgeHandler;
	private java.util.logging.Logger rootLogger;

	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {

		//read log4j2 configuration file path from servlet init parameter
		if (servletContextEvent.getServletContext().getInitParameter("log4jConfiguration") == null) {
			//if not defined in web.xml init parameters transfer it from standard log4j2 system property 
			String log4j2ConfFile = System.getProperty("log4j.configurationFile");
			if (log4j2ConfFile != null) {
				// Only fills the init parameter when web.xml leaves it unset, so web.xml always
				// takes precedence over the system property.
				servletContextEvent.getServletContext().setInitParameter("log4jConfiguration", log4j2ConfFile);
			}
		}

		// this configuration factory is used when the embedded runtime log file property is set
		if (!StringUtils.isEmpty(System.getProperty(LOG_FILE_PROPERTY))) {
			try {
				// Must be set before Log4j initializes below, otherwise the default factory would
				// already have built the configuration.
				ConfigurationFactory.setConfigurationFactory(new RuntimeLoggingConfigurationFactory(System.getProperty(LOG_FILE_PROPERTY)));
			} catch (Exception e) {
				throw new CloverServerException("RuntimeLoggingConfigurationFactory initialization failed", e);
			}
		}
		
		// enable log4j auto-initialization and run the container initializer manually
		servletContextEvent.getServletContext().setInitParameter("isLog4jAutoInitializationDisabled", "false");
		Log4jServletContainerInitializer log4jServletContainerInitializer = new Log4jServletContainerInitializer();
		try {
			// The container initializer is invoked by hand with no class set; the init parameter
			// set just above allows it to proceed.
			log4jServletContainerInitializer.onStartup(null, servletContextEvent.getServletContext());
		} catch (Exception e) {
			throw new CloverServerException("Log4jServletContainerInitializer initialization failed", e);
		}

		// Runs last, after the parameters and factory above are in place.
		super.contextInitialized(servletContextEvent);

		// log4j2 configuration is now available
		log.info("Log4j configured: " + LoggerContext.getContext(false).getConfiguration());

		// JUL-SLF4J bridge handler install, so that JUL log events are redirected to slf4j
		installJulBridge(servletContextEvent.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {

		// JUL-SLF4J bridge handler uninstall
		uninstallJulBridge();

		// release Commons Logging resources of the context and web application class loaders
		releaseApacheLogging(servletContextEvent.getServletContext());

		// Cleanup runs before the superclass shuts Log4j down, so the error logging in
		// releaseApacheLogging can still work.
		super.contextDestroyed(servletContextEvent);
	}

	/**
	 * Installs JUL-SLF4J bridge handler (if possible) into root logger to catch all JUL logging events and redirect them to slf4j. 
	 */
	private void installJulBridge(ServletContext context) {

		boolean installNeeded = false;
		
		// check if the SLF4JBridgeHandler.class was loaded from this WebApp ClassLoader
		try {
			Class<?> webAppBridgeClass = context.getClassLoader().loadClass(SLF4JBridgeHandler.class.getName());
			// A different Class object means the bridge visible here was loaded by another class
			// loader; installing it would route events through a foreign copy.
			if (!Objects.equals(SLF4JBridgeHandler.class, webAppBridgeClass)) {
				installNeeded = true;
			}
		} catch (ClassNotFoundException e) {
			installNeeded = true;
		}
		
		if (installNeeded) {
			// the bridge class comes from another class loader, so no handler is installed
			log.warn("Could not install JUL-SLF4J bridge handler, the bridge is not loaded from this web application, but from classloader: " + SLF4JBridgeHandler.class.getClassLoader());
			log.warn("Messages logged using Java logging API (JUL) may not be present in the application log files.");
			return;
		}
			
		rootLogger = java.util.logging.Logger.getLogger("");
		
		bridgeHandler = new FilteringSlf4jBridgeHandler();
		// The filter restricts the bridge to events whose context class loader is this web
		// application's loader.
		bridgeHandler.setFilter(new ContextClassLoaderLogFilter(context.getClassLoader()));
		
		// When the delegating handler is present, the bridge becomes its delegate instead of
		// adding another handler to the shared root logger.
		if (DelegatingBridgeHandler.isHandlerLoaded()) {
			DelegatingBridgeHandler.setDelegate(bridgeHandler);
			log.info("JUL-SLF4J bridge handler installed into delegate for root logger " + rootLogger + " loaded by " + rootLogger.getClass().getClassLoader());
		} else {
			rootLogger.addHandler(bridgeHandler);
			log.info("JUL-SLF4J bridge handler installed to root logger " + rootLogger + " loaded by " + rootLogger.getClass().getClassLoader());
		}
	}

	/**
	 * Uninstalls the JUL-SLF4J bridge handler from root logger.
	 */
	private void uninstallJulBridge() {
		// Both fields are null when installation was skipped. In the delegate branch the handler
		// was never added, so removing it does nothing.
		if (rootLogger != null && bridgeHandler != null) {
			rootLogger.removeHandler(bridgeHandler);
			if (DelegatingBridgeHandler.getDelegate() == bridgeHandler) {
				DelegatingBridgeHandler.setDelegate(null);
			}
		}
	}

	private void releaseApacheLogging(ServletContext context) {
		try {
			// Released for both the thread's loader and the web application loader; each is
			// attempted independently so one failure does not skip the other.
			LogFactory.release(Thread.currentThread().getContextClassLoader());
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
			log.error("Failed to cleanup apache logging", e);
		}
		
		try {
			LogFactory.release(context.getClassLoader());
		} catch (Throwable e) {
			ExceptionUtils.handleThreadDeath(e);
			log.error("Failed to cleanup apache logging", e);
		}
	}
	
}
