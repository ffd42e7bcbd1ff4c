/*
 * Once initialized and while the node is not stopped, tells the CloverJMX singleton to clean
 * obsolete watchdogs on each run. Any throwable is logged as an error.
 */
package com.tordarel.server.timing;

import org.apache.log4j.Logger;
import org.jetel.graph.runtime.jmx.CloverJMX;

/**
 * Runs periodically and cleans obsolete WatchDogs.
 */
public class WatchDogCleanerJob extends AbstractTimingJob {

	public static final String BEAN_NAME = "watchDogCleanerJob";
	private static final Logger LOGGER = Logger.getLogger(WatchDogCleanerJob.class);

	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("WatchDogCleaner STOPPED");
			} else if (isInitialized()) {
				LOGGER.debug("WatchDogCleaner processing...");
				// This is fetched through getInstance on each run instead of being injected, so
				// nodeStatusManager is the only injected dependency.
				CloverJMX.getInstance().cleanObsoleteWatchDogs();
				LOGGER.debug("WatchDogCleaner done");
			} else {
				LOGGER.debug("WatchDogCleaner still not enabled");
			}
		} catch (Throwable e) {
			LOGGER.error("WatchDogCleaner job error:" + e.getMessage(), e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("WatchDogCleaner enabled");
		super.setInitialized();
	}

}
