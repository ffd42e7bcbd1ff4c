package com.tordarel.server.worker.settings;

import com.tordarel.server.config.ServerConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * Holds properties affecting checking the health of a worker - if it's running and should be running
 */
public class WorkerHealthSettings {
	
	/**
	 * Defaults are in milliseconds, like the configured values; the constructor converts both to
	 * nanoseconds.
	 */
	private static final long DEFAULT_HEARTBEAT_TIMEOUT = TimeUnit.MINUTES.toMillis(2);
	private static final long DEFAULT_WORKER_TO_CORE_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
	private static final long DEFAULT_CORE_TO_WORKER_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
	/**
	 * A count, not a time, so it is stored without unit conversion.
	 */
	private static final long DEFAULT_ERROR_THRESHOLD = 30;
	
	/**
	 * Worker considered not running if it doesn't send a heartbeat for at least this amount of time.
	 */
	public static final String HEARTBEAT_TIMEOUT_KEY = "worker.health.heartbeatTimeout";
	
	/**
	 * Worker-to-core message exchange considered stuck if it was running for at least this amount of time.
	 */
	public static final String WORKER_TO_CORE_TIMEOUT_KEY = "worker.health.workerToCoreTimeout";
	
	/**
	 * Core-to-worker message exchange considered stuck if it was running for at least this amount of time.
	 */
	public static final String CORE_TO_WORKER_TIMEOUT_KEY = "worker.health.coreToWorkerTimeout";

	/**
	 * Worker considered not running if it had at least this many core-to-worker exchange errors.
	 */
	public static final String CORE_TO_WORKER_ERROR_THRESHOLD_KEY = "worker.health.coreToWorkerErrorThreshold";
	
	private long heartbeatTimeout;
	private long workerToCoreTimeout;
	private long coreToWorkerTimeout;
	private long coreToWorkerErrorThreshold;
	
	/**
	 * Initializes checker settings from the given config.
	 * 
	 * @param cloverConfiguration server configuration
	 */
	public WorkerHealthSettings(ServerConfiguration cloverConfiguration) {
		// Example: the default 2 minutes is 120000 ms, stored as 120000000000 ns.
		this.heartbeatTimeout = TimeUnit.MILLISECONDS.toNanos(
				cloverConfiguration.getLongProperty(HEARTBEAT_TIMEOUT_KEY, DEFAULT_HEARTBEAT_TIMEOUT));
		this.workerToCoreTimeout = TimeUnit.MILLISECONDS.toNanos(
				cloverConfiguration.getLongProperty(WORKER_TO_CORE_TIMEOUT_KEY, DEFAULT_WORKER_TO_CORE_TIMEOUT));
		this.coreToWorkerTimeout = TimeUnit.MILLISECONDS.toNanos(
				cloverConfiguration.getLongProperty(CORE_TO_WORKER_TIMEOUT_KEY, DEFAULT_CORE_TO_WORKER_TIMEOUT));
		this.coreToWorkerErrorThreshold = cloverConfiguration.getLongProperty(CORE_TO_WORKER_ERROR_THRESHOLD_KEY, DEFAULT_ERROR_THRESHOLD);
	}

	/**
	 * @return the heartbeat timeout in nanoseconds
	 * @see {@link #HEARTBEAT_TIMEOUT_KEY}
	 */
	public long getHeartbeatTimeout() {
		return heartbeatTimeout;
	}

	/**
	 * @return the workerToCoreTimeout in nanoseconds
	 * @see {@link #WORKER_TO_CORE_TIMEOUT_KEY}
	 */
	public long getWorkerToCoreTimeout() {
		return workerToCoreTimeout;
	}

	/**
	 * @return the coreToWorkerTimeout in nanoseconds
	 * @see {@link #CORE_TO_WORKER_TIMEOUT_KEY}
	 */
	public long getCoreToWorkerTimeout() {
		return coreToWorkerTimeout;
	}

	/**
	 * @return the coreToWorkerErrorThreshold
	 * @see {@link #CORE_TO_WORKER_ERROR_THRESHOLD_KEY}
	 */
	public long getCoreToWorkerErrorThreshold() {
		return coreToWorkerErrorThreshold;
	}
	
	/**
	 * @return 75% of the given timeout
	 */
	public long scaleTimeout(long timeout) {
		double tol = 0.75;
		return (long) (timeout * tol);
	}
	
}
