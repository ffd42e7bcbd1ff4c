package com.tordarel.server.worker.settings;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.errors.WorkerConfigException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Manages worker settings from server configuration, including initial worker count and worker process launch properties.
 * 
 * @see ServerConfiguration
 */
public class WorkerConfiguration {

	public static final String MULTI_JVM_CONFIGURATION_KEY = "multiJvmConfiguration";
	
	private static final Logger log = Logger.getLogger(WorkerConfiguration.class);
	
	/**
	 * Number of initial worker processes to launch on server startup. Can be 1 (default) or 0.
	 */
	public final static String INITIAL_WORKERS_KEY = "worker.initialWorkers";
	
	private static final int DEFAULT_INITIAL_WORKERS = 1;
	
	private ServerConfiguration cloverConfiguration;
	
	/**
	 * Boxed so that null marks "not yet read"; the value is computed once and cached.
	 */
	private Integer initialWorkers;
	
	private WorkerProcessSettings processSettings;
	
	private WorkerHealthSettings healthSettings;
	
	/**
	 * Method for framework initialization.
	 * 
	 * @throws WorkerConfigException when the settings can't be loaded
	 */
	public void init() throws WorkerConfigException {
		// Any failure building either settings object, such as a malformed property, is wrapped so
		// callers handle only WorkerConfigException.
		try {
			processSettings = new WorkerProcessSettings(cloverConfiguration);
			healthSettings = new WorkerHealthSettings(cloverConfiguration);
		} catch (Exception ex) {
			throw new WorkerConfigException("Could not load worker configuration", ex);
		}
	}
	
	/**
	 * @return number of worker processes to launch on startup
	 */
	public int getInitialWorkers() {
		if (initialWorkers == null) {
			int workers = DEFAULT_INITIAL_WORKERS;
			// The typed read happens only when the key is present; otherwise the default of 1 is
			// kept.
			if (cloverConfiguration.getProperty(INITIAL_WORKERS_KEY) != null) {
				workers = cloverConfiguration.getIntProperty(INITIAL_WORKERS_KEY);
				// Only 0 and 1 are accepted; any other value, such as 2 or -1, falls back to 1
				// with a warning.
				if (workers < 0 || workers > 1) {
					log.warn("Property " + INITIAL_WORKERS_KEY + " is ignored and set to " + DEFAULT_INITIAL_WORKERS);
					workers = DEFAULT_INITIAL_WORKERS;
				}
			}
			initialWorkers = workers;
		}
		
		return initialWorkers;
	}
	
	/**
	 * @return settings used for launching worker processes
	 */
	public WorkerProcessSettings getProcessSettings() {
		return processSettings;
	}
	
	/**
	 * @return settings used for checking the health of a worker - if it's running and should be running
	 */
	public WorkerHealthSettings getHealthSettings() {
		return healthSettings;
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration cloverConfiguration) {
		this.cloverConfiguration = cloverConfiguration;
	}
	
}
