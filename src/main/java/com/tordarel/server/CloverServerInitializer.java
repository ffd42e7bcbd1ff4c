/*
 * Shuts down this server node's services when the web application context is destroyed. It looks
 * up beans from the root Spring context and stops them in a fixed order: it announces the node
 * going down, marks the node stopped, stops Quartz unless the embedded runtime is enabled, then
 * stops event listeners, the job executor, the local job registry and async messaging, and removes
 * the sandbox URL handler. The finally block always closes the Spring context through the stored
 * ContextLoader. It then shuts down an embedded Derby database when one is configured and prints a
 * shutdown banner.
 */
package com.tordarel.server;

import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.IAsyncMessaging;
import com.tordarel.server.cluster.NodeStatusManager;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.logging.LoggerProxy;
import com.tordarel.server.sandbox.URLStreamHandlerInstaller;
import com.tordarel.server.scheduling.QuartzManager;

import java.sql.Driver;
import java.sql.SQLNonTransientConnectionException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CloverServerInitializer extends ServletContextListenerAdapter {
	
	public static final String LOG_INIT_PREFIX = "====== ";
	public static final String LOG_INIT_STARTING = "LOG_INIT_STARTING";
	public static final String LOG_INIT_FINISHED_CLUSTER = "LOG_INIT_FINISHED_CLUSTER";
	public static final String LOG_INIT_CLUSTERING = "LOG_INIT_CLUSTERING";
	public static final String LOG_INIT_STARTING_CLOVER = "LOG_INIT_STARTING_CLOVER";
	
	/**
	 * Separate logger, named "StdOutLogger", used only for the closing banner.
	 */
	public static final Logger logStdout = LoggerProxy.getLogger("StdOutLogger");
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// Declared outside the try so the finally block can read it. It stays null unless the
		// configuration names the embedded Derby driver with a "JDBC" datasource.
		String dsUrl = null;
		try {
			ServletContext servletContext = sce.getServletContext();
			WebApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(servletContext);
			// With no root context there are no beans to stop. The finally block still runs: it
			// closes a stored context loader if one exists and logs, and Derby is skipped because
			// dsUrl is null.
			if(context == null) {
				return;
			}
			
			ServerConfiguration config = (ServerConfiguration) context.getBean("configuration");
			final boolean isRuntime = config.getBooleanProperty("runtime.embedded.enabled");
			
			// announce that this node is going down
			ClusterEventCreator clusterEventCreator = (ClusterEventCreator) context.getBean("clusterEventCreator");
			clusterEventCreator.startEventGoingDown();
			
			// node status 
			NodeStatusManager nodeStatusManager = (NodeStatusManager) context.getBean("nodeStatusManager");
			// Guarded on its own so a failed status change does not stop the rest of the shutdown.
			try {
				nodeStatusManager.changeStatusStopped();
			} catch (Exception e1) {
				logger.error(e1.getMessage(),e1);
			}
			
			// quartz
			if (isRuntime) {
				logger.info("Runtime mode; skip suspending Quartz");
			} else {
				QuartzManager quartzManager = (QuartzManager) context.getBean("quartzManager");
				try {
					quartzManager.suspend(); // not to send out new job fire triggers
					quartzManager.shutdown(); // stop worker threads
				} catch (SchedulerException e) {
					logger.error(e.getMessage(),e);
				}
			}
			// Both conditions must hold. For example, the Derby driver with a datasource type
			// other than "JDBC" leaves dsUrl null, and no Derby shutdown is attempted.
			if ("org.apache.derby.jdbc.EmbeddedDriver".equals(config.getProperty("jdbc.driverClassName")) && "JDBC".equals(config.getProperty("datasource.type"))) {
				dsUrl = config.getProperty("jdbc.url");
			}
			
			// EventListenerManager
			EventListenerManager eventListenerManager = 
				(EventListenerManager) context.getBean("eventListenerManager");
			// The calls from here down have no guard of their own. An exception skips the
			// remaining steps, but the finally block still closes the context and shuts down
			// Derby.
			eventListenerManager.shutdown();
			
			// JobExecutor release
			JobExecutor jobExecutor = (JobExecutor) context.getBean("jobExecutor");
			jobExecutor.releaseExecutor();
			
			// release local execution manager
			JobRegistry localExecutionManager = (JobRegistry) context.getBean("localExecutionManager");
			localExecutionManager.releaseAll();
			
			// shutdown async messaging
			IAsyncMessaging asyncMessaging = (IAsyncMessaging) context.getBean("asyncMessaging");
			asyncMessaging.close();
			
			if (config.getBooleanProperty("sandbox.url.handler.enabled")) {
				logger.info("contextDestroyed: SandboxUrlStreamHandler enabled");
				URLStreamHandlerInstaller.uninstall();
			} else {
				logger.info("contextDestroyed: SandboxUrlStreamHandler disabled");
			}
		} finally {
			// Reads the loader from a servlet context attribute. If it is absent, the Spring
			// context is not closed here.
			ContextLoader contextLoader = (ContextLoader) sce.getServletContext().getAttribute("SPRING_CONTEXT_LOADER");
			if (contextLoader != null) {
				contextLoader.closeWebApplicationContext(sce.getServletContext());
			}
			logger.info("Context closed");
			
			// Runs after the Spring context is closed, so Spring has already destroyed its beans
			// before the database stops.
			if (dsUrl != null) {  // embedded Derby -> shut the database down
				shutdownDerby(dsUrl);
			}
			String productVersion = (String) sce.getServletContext().getAttribute("productID");
			logStdout.info("=== " + productVersion + " " + "Shutting down " + "===");
		}
		
	}

	/**
	 * Asks the embedded driver to stop the database by connecting to the base URL with
	 * ";shutdown=true". Success is reported through the caught SQLNonTransientConnectionException;
	 * any other failure is only logged.
	 */
	private void shutdownDerby(String dsUrl) {
		try {
			Driver driver = (Driver) Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
			// strip the connection string
			int ind = dsUrl.indexOf(';');
			if (ind >= 0) {
				dsUrl = dsUrl.substring(0, ind);
			}
			dsUrl += ";shutdown=true";
			driver.connect(dsUrl, null);
		} catch (SQLNonTransientConnectionException e) {
			// the embedded driver is always throwing this after database successful shutdown
			logger.info("Derby shutdown complete.");
		} catch (Exception e) {
			logger.error("Error during Derby shutdown.", e);
		}
	}

}
