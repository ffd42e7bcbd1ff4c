package com.tordarel.server.worker.settings;

import com.tordarel.server.config.ServerConfiguration;

import java.util.concurrent.TimeUnit;

/**
 * Holds properties affecting how a worker process is launched and run
 */
public class WorkerProcessSettings {
	
	/**
	 * Startup timeout of a worker process in milliseconds.
	 */
	public static final String STARTUP_TIMEOUT_KEY = "worker.startupTimeout";
	/**
	 * Delay before restarting a worker process in milliseconds.
	 */
	public static final String RESTART_DELAY_KEY = "worker.restartDelay";
	
	/**
	 * The keys without a documented meaning here are not read by this class's constructor.
	 */
	public static final String JAVA_EXECUTABLE_KEY = "worker.javaExecutable";
	
	/**
	 * Classpath of the worker process.
	 */
	public final static String CLASSPATH_KEY = "worker.classpath";
	
	/**
	 * Options for worker's JVM.
	 */
	public static final String JVM_OPTIONS_KEY = "worker.jvmOptions";

	/**
	 * Initial JVM heap size.
	 */
	public static final String INIT_HEAP_SIZE_KEY = "worker.initHeapSize";

	/**
	 * Maximum JVM heap size.
	 */
	public static final String MAX_HEAP_SIZE_KEY = "worker.maxHeapSize";
	
	public static final String PORT_RANGE_KEY = "worker.portRange";
	
	public static final String ENABLE_DEBUG_KEY = "worker.enableDebug";
	
	public static final String INHERIT_SYSTEM_PROPERTIES_KEY = "worker.inheritSystemProperties";
	
	public static final String SSL_ENABLED_KEY = "worker.ssl.enabled";
	
	/**
	 * Pattern layout of the in-memory log appender for worker's log
	 */
	public static final String LOG_PATTERN_LAYOUT_KEY = "logging.mem_appender.WORKER.pattern_layout";
	
	/**
	 * Size limit of the in-memory log appender for worker's log
	 */
	public static final String LOG_SIZE_LIMIT_KEY = "logging.mem_appender.WORKER.size_limit";
	
	/**
	 * Total limit of launch attempts (including successful start)
	 */
	public static final int MAX_START_ATTEMPTS = 3;
	
	/**
	 * Example: 90 seconds gives 90000 ms and 3 seconds gives 3000 ms; configured values are taken
	 * as milliseconds unchanged.
	 */
	private static final long DEFAULT_STARTUP_TIMEOUT = TimeUnit.SECONDS.toMillis(90);
	
	private static final long DEFAULT_RESTART_DELAY = TimeUnit.SECONDS.toMillis(3);
	
	private long startupTimeout;
	
	private long restartDelay;
	
	public WorkerProcessSettings(ServerConfiguration cloverConfiguration) {
		this.startupTimeout = cloverConfiguration.getLongProperty(STARTUP_TIMEOUT_KEY, DEFAULT_STARTUP_TIMEOUT);
		this.restartDelay = cloverConfiguration.getLongProperty(RESTART_DELAY_KEY, DEFAULT_RESTART_DELAY);
	}
	
	/**
	 * The number of launch attempts to make for each worker process launch.
	 */
	public int getMaxStartAttempts() {
		return MAX_START_ATTEMPTS;
	}

	/**
	 * After starting a worker process, the process has to respond within this many milliseconds
	 * in order for the start attempt to be considered successful.
	 */
	public long getStartupTimeout() {
		return startupTimeout;
	}

	/**
	 * After a start attempt fails, this many milliseconds are waited before starting a new process.
	 */
	public long getRestartDelay() {
		return restartDelay;
	}
	
}
