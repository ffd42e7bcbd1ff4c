/*
 * Stand-in for the worker program's entry point: the server's WorkerCommand starts a separate
 * JVM with this class (through Spring Boot's PropertiesLauncher and -Dloader.main, or directly
 * in development) and the settings as system properties. It sets up logging, starts the worker
 * (engine, worker API, heartbeats, notification forwarding) and exits when the worker stops.
 */
package com.tordarel.server.worker;

import com.tordarel.server.worker.app.LogTailAppender;
import com.tordarel.server.worker.app.WorkerLogging;
import com.tordarel.server.worker.app.WorkerServer;
import com.tordarel.server.worker.app.WorkerSettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkerApplication {

	private WorkerApplication() {
	}

	public static void main(String[] args) {
		// one logging context for the whole worker JVM (the embedded HTTP server has class loaders
		// of its own), and full Log4j loggers behind java.util.logging (the command line sets
		// Log4j's JUL log manager)
		setDefaultProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
		setDefaultProperty("log4j.jul.LoggerAdapter", "org.apache.logging.log4j.jul.CoreLoggerAdapter");
		WorkerSettings settings;
		try {
			settings = WorkerSettings.fromSystemProperties();
		} catch (IllegalArgumentException e) {
			System.err.println("Worker cannot start: " + e.getMessage());
			System.exit(2);
			return;
		}
		LogTailAppender logTail = WorkerLogging.configure(settings);
		Logger logger = LogManager.getLogger(WorkerApplication.class);
		final WorkerServer worker = new WorkerServer(settings, logTail);
		Runtime.getRuntime().addShutdownHook(new Thread(worker::stop, "WorkerShutdown"));
		int exitCode = 0;
		try {
			worker.start();
			worker.awaitStop();
		} catch (Exception e) {
			logger.error("Worker failed", e);
			worker.stop();
			exitCode = 1;
		}
		LogManager.shutdown();
		System.exit(exitCode);
	}

	private static void setDefaultProperty(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}
}
