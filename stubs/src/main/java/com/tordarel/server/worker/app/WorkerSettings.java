/*
 * Stand-in for the worker program's start-up settings: the values the server's WorkerCommand
 * passes to the worker JVM as system properties (API port, parent node URL and ID, process
 * sequence ID, lock file, timeouts, log layout, engine plugin directories and configuration).
 */
package com.tordarel.server.worker.app;

import java.io.File;

public class WorkerSettings {

	/** Header carrying the worker process sequence ID on every call to the parent node. */
	public static final String PROCESS_SEQ_ID_HEADER = "X-Clover-Worker-Process-Seq-ID";

	private static final String DEFAULT_LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %m%n";

	private final int apiPort;
	private final int jmxPort;
	private final String parentNodeId;
	private final String parentNodeUrl;
	private final long processSeqId;
	private final File lockFile;
	private final int connectTimeout;
	private final int readTimeout;
	private final int heartbeatConnectTimeout;
	private final int heartbeatReadTimeout;
	private final String logPatternLayout;
	private final int logSizeMb;
	private final String pluginsDirs;
	private final String engineConfigFile;

	public WorkerSettings(int apiPort, int jmxPort, String parentNodeId, String parentNodeUrl, long processSeqId, File lockFile,
			int connectTimeout, int readTimeout, int heartbeatConnectTimeout, int heartbeatReadTimeout, String logPatternLayout,
			int logSizeMb, String pluginsDirs, String engineConfigFile) {
		this.apiPort = apiPort;
		this.jmxPort = jmxPort;
		this.parentNodeId = parentNodeId;
		this.parentNodeUrl = parentNodeUrl;
		this.processSeqId = processSeqId;
		this.lockFile = lockFile;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.heartbeatConnectTimeout = heartbeatConnectTimeout;
		this.heartbeatReadTimeout = heartbeatReadTimeout;
		this.logPatternLayout = logPatternLayout;
		this.logSizeMb = logSizeMb;
		this.pluginsDirs = pluginsDirs;
		this.engineConfigFile = engineConfigFile;
	}

	/**
	 * Reads the settings from the system properties the worker command line sets. The API port
	 * and the parent node URL are required; the rest falls back to defaults.
	 *
	 * @throws IllegalArgumentException when a required property is missing or a number is invalid
	 */
	public static WorkerSettings fromSystemProperties() {
		int apiPort = intProperty("server.port", -1);
		if (apiPort <= 0) {
			throw new IllegalArgumentException("System property server.port (worker API port) is required");
		}
		String parentNodeUrl = stringProperty("parent.node.url", null);
		if (parentNodeUrl == null) {
			throw new IllegalArgumentException("System property parent.node.url is required");
		}
		while (parentNodeUrl.endsWith("/")) {
			parentNodeUrl = parentNodeUrl.substring(0, parentNodeUrl.length() - 1);
		}
		String lockFile = stringProperty("worker.lockFile", null);
		int connectTimeout = intProperty("worker.connectTimeout", 5000);
		int readTimeout = intProperty("worker.readTimeout", 90000);
		return new WorkerSettings(apiPort, intProperty("worker.jmx.port", -1), stringProperty("parent.node.id", null), parentNodeUrl,
				longProperty("process.seqId", 0L), lockFile == null ? null : new File(lockFile), connectTimeout, readTimeout,
				intProperty("worker.heartbeat.connectTimeout", connectTimeout), intProperty("worker.heartbeat.readTimeout", readTimeout),
				stringProperty("worker.log.pattern.layout", DEFAULT_LOG_PATTERN), intProperty("worker.log.size", 0),
				stringProperty("cloveretl.engine.plugins.dir", null), stringProperty("engine.config.file", null));
	}

	private static String stringProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		// the command line passes unset values as the text "null"
		if (value == null || value.trim().isEmpty() || "null".equals(value.trim())) {
			return defaultValue;
		}
		return value.trim();
	}

	private static int intProperty(String key, int defaultValue) {
		String value = stringProperty(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("System property " + key + " is not a number: " + value, e);
		}
	}

	private static long longProperty(String key, long defaultValue) {
		String value = stringProperty(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("System property " + key + " is not a number: " + value, e);
		}
	}

	public int getApiPort() {
		return apiPort;
	}

	/** The JMX port, or -1 when none was given. */
	public int getJmxPort() {
		return jmxPort;
	}

	public String getParentNodeId() {
		return parentNodeId;
	}

	/** The URL of the parent node's worker endpoints, without a trailing slash. */
	public String getParentNodeUrl() {
		return parentNodeUrl;
	}

	public long getProcessSeqId() {
		return processSeqId;
	}

	/** The lock file the server holds while it wants this worker to run, or null. */
	public File getLockFile() {
		return lockFile;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getHeartbeatConnectTimeout() {
		return heartbeatConnectTimeout;
	}

	public int getHeartbeatReadTimeout() {
		return heartbeatReadTimeout;
	}

	public String getLogPatternLayout() {
		return logPatternLayout;
	}

	/** The log size in megabytes, 0 when not limited. */
	public int getLogSizeMb() {
		return logSizeMb;
	}

	/** The engine plugin directories, separated as the engine's path lists are, or null. */
	public String getPluginsDirs() {
		return pluginsDirs;
	}

	public String getEngineConfigFile() {
		return engineConfigFile;
	}

	@Override
	public String toString() {
		return "API port " + apiPort + ", parent node " + parentNodeId + " at " + parentNodeUrl + ", process " + processSeqId
				+ ", lock file " + lockFile;
	}
}
