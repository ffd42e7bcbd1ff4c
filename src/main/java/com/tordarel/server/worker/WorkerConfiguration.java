/*
 * Plain mutable holder of per-worker launch settings that WorkerCommand reads to build a worker
 * command line, plus a nested holder for SSL password material. There is no validation: numbers
 * default to zero and references to null. WorkerCommand treats zero or less as "not set" for the
 * heap sizes and for the debug and SSL ports.
 */
package com.tordarel.server.worker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of dynamic startup parameters for worker node.
 *
 */
public class WorkerConfiguration {

	/**
	 * buildWorkerCommand takes the sequence id as its own parameter and does not read this field.
	 */
	private long processSeqId;
    private int serverPort;
    private int apiPort;
    private int jmxPort;
    /**
     * Greater than zero adds the JDWP agent, but only when no custom Java executable is
     * configured.
     */
    private int debugPort;
    /**
     * Greater than zero passes -Dworker.ssl.port and the worker.ssl.* settings from the server
     * configuration.
     */
    private int sslPort;
    /**
     * Megabytes; zero or less omits -Xms, and the same rule applies to maxHeapMb and -Xmx.
     */
    private int minHeapMb;
    private int maxHeapMb;
    private String parentNodeId;
    private String parentNodeUrl;
    private int threadCount;
    private int queueSize;
    private int connectTimeout;
    private int readTimeout;
    private int heartbeatConnectTimeout;
    private int heartbeatReadTimeout;
    private String additionalSpringConfigLocation;
    /**
     * Copied into the shared server configuration and then appended to the worker classpath.
     */
    private String additionalClasspath;
    /**
     * Null or empty selects the server's own java binary and enables the default JVM options.
     */
    private String javaExecutable;
    /**
     * One whitespace-separated string, split on runs of whitespace before being added to the
     * command.
     */
    private String jvmOptions;
    private String logPatternLayout;
    private int logSizeMb;
    /**
     * Independent of sslPort: it controls forwarding of the server's JSSE passwords and
     * system-property snapshot.
     */
    private boolean sslEnabled;
    /**
     * Null by default, but buildWorkerCommand dereferences it on every call, so it must be set
     * before a command is built.
     */
    private SslPasswordConfig secretSettings;
    /**
     * Null omits -Dperf.data.file.
     */
    private String perfDataFile;

    public long getProcessSeqId() {
		return processSeqId;
	}
    public void setProcessSeqId(long processSeqId) {
		this.processSeqId = processSeqId;
	}
    public int getServerPort() {
        return serverPort;
    }
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }
    public int getApiPort() {
        return apiPort;
    }
    public void setApiPort(int apiPort) {
        this.apiPort = apiPort;
    }
    public int getJmxPort() {
        return jmxPort;
    }
    public void setJmxPort(int jmxPort) {
        this.jmxPort = jmxPort;
    }
    public int getDebugPort() {
        return debugPort;
    }
    public void setDebugPort(int debugPort) {
        this.debugPort = debugPort;
    }
	public int getSslPort() {
		return sslPort;
	}
	public void setSslPort(int sslPort) {
		this.sslPort = sslPort;
	}
    public int getMinHeapMb() {
        return minHeapMb;
    }
    public void setMinHeapMb(int minHeapMb) {
        this.minHeapMb = minHeapMb;
    }
    public int getMaxHeapMb() {
        return maxHeapMb;
    }
    public void setMaxHeapMb(int maxHeapMb) {
        this.maxHeapMb = maxHeapMb;
    }
    public String getParentNodeId() {
        return parentNodeId;
    }
    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }
    public String getParentNodeUrl() {
        return parentNodeUrl;
    }
    public void setParentNodeUrl(String parentNodeUrl) {
        this.parentNodeUrl = parentNodeUrl;
    }
    public int getThreadCount() {
        return threadCount;
    }
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }
    public int getQueueSize() {
        return queueSize;
    }
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }
    public int getConnectTimeout() {
        return connectTimeout;
    }
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    public int getReadTimeout() {
        return readTimeout;
    }
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    public int getHeartbeatConnectTimeout() {
        return heartbeatConnectTimeout;
    }
    public void setHeartbeatConnectTimeout(int heartbeatConnectTimeout) {
        this.heartbeatConnectTimeout = heartbeatConnectTimeout;
    }
    public int getHeartbeatReadTimeout() {
        return heartbeatReadTimeout;
    }
    public void setHeartbeatReadTimeout(int heartbeatReadTimeout) {
        this.heartbeatReadTimeout = heartbeatReadTimeout;
    }
    public String getAdditionalSpringConfigLocation() {
        return additionalSpringConfigLocation;
    }
    public void setAdditionalSpringConfigLocation(String additionalSpringConfigLocation) {
        this.additionalSpringConfigLocation = additionalSpringConfigLocation;
    }
    public String getAdditionalClasspath() {
        return additionalClasspath;
    }
    public void setAdditionalClasspath(String additionalClasspath) {
        this.additionalClasspath = additionalClasspath;
    }
    public String getJavaExecutable() {
        return javaExecutable;
    }
    public void setJavaExecutable(String javaExecutable) {
        this.javaExecutable = javaExecutable;
    }
    public String getJvmOptions() {
        return jvmOptions;
    }
    public void setJvmOptions(String jvmOptions) {
        this.jvmOptions = jvmOptions;
    }
    public String getLogPatternLayout() {
        return logPatternLayout;
    }
    public void setLogPatternLayout(String logPatternLayout) {
        this.logPatternLayout = logPatternLayout;
    }
    public int getLogSizeMb() {
        return logSizeMb;
    }
    public void setLogSizeMb(int logSizeMb) {
        this.logSizeMb = logSizeMb;
    }
    public boolean isSslEnabled() {
	    return sslEnabled;
	}
    public void setSslEnabled(boolean sslEnabled) {
	    this.sslEnabled = sslEnabled;
	}

    public void setPerfDataFile(String perfDataFile) {
    	this.perfDataFile = perfDataFile;
    }
    public String getPerfDataFile() {
    	return perfDataFile;
    }

    public SslPasswordConfig getSecretSettings() {
        return secretSettings;
    }
    public void setSecretSettings(SslPasswordConfig secretSettings) {
        this.secretSettings = secretSettings;
    }

    /**
     * getEncryptedPasswords returns the live list, to which buildWorkerCommand appends
     * "key=encryptedValue" entries. Those entries accumulate across calls until
     * clearEncryptedPasswords is called.
     */
    public static class SslPasswordConfig {
    	/**
    	 * When set, the command passes only this file's absolute path instead of the individual
    	 * encrypted entries.
    	 */
    	private Path passwordFile;
    	private List<String> encryptedPasswords = new ArrayList<String>();

        public Path getPasswordFile() {
            return passwordFile;
        }
        public void setPasswordFile(Path passwordFile) {
            this.passwordFile = passwordFile;
        }
        public List<String> getEncryptedPasswords() {
			return encryptedPasswords;
		}
        public void clearEncryptedPasswords() {
        	encryptedPasswords.clear();
        }
    }
}
