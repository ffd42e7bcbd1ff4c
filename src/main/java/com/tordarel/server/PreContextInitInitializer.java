/*
 * Runs the first startup stage when the servlet context starts. It initializes
 * `InitializationLogger` and records the start time and application version as servlet context
 * attributes. It then prints a starting banner to both the stdout logger and the regular log, and
 * logs the values of several job and event enums. On shutdown it prints a stopped line naming the
 * `productID` context attribute.
 */
package com.tordarel.server;

import com.tordarel.server.init.InitializationLogger;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.enums.GenericJobEventType;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.persistent.enums.WranglerJobEventType;
import com.tordarel.server.resource.BrandingSupport;

import java.util.Arrays;

import javax.servlet.ServletContextEvent;

import org.jetel.graph.JobType;

/**
 * First startup stage: initializes the initialization logger, stores startup attributes and logs the start.
 */
public class PreContextInitInitializer extends ServletContextListenerAdapter {

	public static final String APPLICATION_START_TIME_ATTR = "clover.application.startupTime";
	public static final String APPLICATION_VERSION = "clover.application.version";
	
	@Override
	public void contextInitialized(ServletContextEvent event) {
		InitializationLogger.init();
		
		// Stored as a boxed `Long` of epoch milliseconds; it is read back by
		// `APPLICATION_START_TIME_ATTR`.
		event.getServletContext().setAttribute(APPLICATION_START_TIME_ATTR, System.currentTimeMillis());
		String version = CloverVersionInfo.init(event.getServletContext()).getVersion();
		event.getServletContext().setAttribute(APPLICATION_VERSION, version);

		CloverServerInitializer.logStdout.info("=== " + BrandingSupport.getShortProductName() + " " + version + " Starting ===");
		log.info("====== " + BrandingSupport.getServerProductName() + " " + version + " Starting");
		log.info("PreInit started...");
		
		// Initialize some of static enums
		initJobEventTypes();
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The attribute is only read here; if it is absent, the line prints "null", and a
		// non-String value makes the cast throw `ClassCastException`.
		String id = (String) event.getServletContext().getAttribute("productID");
		CloverServerInitializer.logStdout.info("=== " + id + " Stopped ===");
	}
	
	/**
	 * Initializes the job and event type enums by logging their values.
	 */
	public void initJobEventTypes() {
		// Calling `values()` forces each enum class to load and initialize now, during startup,
		// and the logged lists record their constants.
		log.info("ExecutionType initialized: " + Arrays.asList(RunRecord.ExecutionType.values()));
		log.info("JobType initialized: " + Arrays.asList(JobType.values()));
		log.info("GenericJobEventType initialized: " + Arrays.asList(GenericJobEventType.values()));
		log.info("GraphEvents initialized: " + Arrays.asList(GraphEventType.values()));
		log.info("JobflowEvents initialized: " + Arrays.asList(JobflowEventType.values()));
		log.info("WranglerJobEventType initialized: " + Arrays.asList(WranglerJobEventType.values()));
	}

}
