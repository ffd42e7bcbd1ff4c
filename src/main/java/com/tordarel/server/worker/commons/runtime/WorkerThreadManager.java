package com.tordarel.server.worker.commons.runtime;

import org.jetel.graph.runtime.EngineThreadManager;
import org.jetel.graph.runtime.WatchDog;

import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Engine thread manager of the server and worker: runs the watchdogs and component threads of the
 * jobs executed in this JVM and logs the start of each job's watchdog.
 */
public class WorkerThreadManager extends EngineThreadManager {

	private static final Logger log = Logger.getLogger(WorkerThreadManager.class);

	@Override
	public Future<?> executeWatchDog(WatchDog watchDog) {
		// The guard skips building the message when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Starting watchdog " + watchDog);
		}
		// Only logs; the engine starts the watchdog as before.
		return super.executeWatchDog(watchDog);
	}
}
