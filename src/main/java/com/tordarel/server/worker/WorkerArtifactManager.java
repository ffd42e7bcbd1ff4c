/*
 * Builds the settings for launching an embedded worker process from the server configuration, and
 * ties its port reservation to the worker's lifecycle. createWorkerConfiguration must run first.
 * It initializes the multi-JVM settings bean, copies properties, node identity and the parent
 * server URL into a fresh WorkerConfiguration, validates that URL and then reserves ports.
 * onWorkerStart and onWorkerStop later pass the same configuration back to the port reserver. All
 * collaborators come in through the @Resource setters and must be set before any call.
 */
package com.tordarel.server.worker;

import com.tordarel.http.server.HttpServerException;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.worker.check.WorkerConfigMonitor;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.errors.WorkerCommandException;
import com.tordarel.server.worker.errors.WorkerConfigException;
import com.tordarel.server.worker.portpool.WorkerPortReserver;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Manages resources used by the embedded Worker on a server instance.
 */
public class WorkerArtifactManager {
	/** logger **/
	private static final Logger logger = Logger.getLogger(WorkerArtifactManager.class);

	/**
	 * Source of every worker.* and logging.* property read while building a configuration.
	 */
	private ServerConfiguration configuration;
	private com.tordarel.server.worker.settings.WorkerConfiguration multiJvmManager;
	private ClusterInfoGatherer clusterInfoGatherer;
	private WorkerPortReserver workerPortManager;
	private WorkerHttpServerManager workerHttpServerManager;
	private WorkerMetricChannelProvider workerMetricChannelProvider;
	private WorkerConfigMonitor workerCheckerManager;

	/**
	 * Generates configuration for embedded worker and reserves its ports.
	 *
	 * @param previousConfiguration configuration of the previous worker process, may be null
	 * @return new worker configuration
	 * @throws WorkerConfigException
	 */
	public WorkerConfiguration createWorkerConfiguration(WorkerConfiguration previousConfiguration) throws WorkerConfigException, WorkerCommandException {
		multiJvmManager.init();

		final WorkerConfiguration wc = new WorkerConfiguration();
		if (previousConfiguration != null) {
			// Only the process sequence id carries over from the previous configuration; every
			// other value is read again. With a null previous configuration, the new object's
			// default id stays.
			wc.setProcessSeqId(previousConfiguration.getProcessSeqId());
		}

		try {
			// The new object's current value is the fallback, so a missing property keeps the
			// default. The long result is narrowed to int, which keeps only the low 32 bits if the
			// configured number lies outside the int range.
			wc.setThreadCount((int) configuration.getLongProperty("worker.threadCount", wc.getThreadCount()));
			wc.setQueueSize((int) configuration.getLongProperty("worker.queueSize", wc.getQueueSize()));

			wc.setMinHeapMb(configuration.getIntProperty("worker.initHeapSize"));
			wc.setMaxHeapMb(configuration.getIntProperty("worker.maxHeapSize"));
			wc.setLogPatternLayout(configuration.getProperty("logging.mem_appender.WORKER.pattern_layout"));
			wc.setLogSizeMb(configuration.getIntProperty("logging.mem_appender.WORKER.size_limit"));
			wc.setSslEnabled(configuration.getBooleanProperty("worker.inheritSystemProperties"));
			// Falls back to "localhost" when the cluster reports no node id.
			wc.setParentNodeId(getLocalNodeId());
			// May be null when the server URL can't be determined; that case is rejected after the
			// try block by validateParentNodeUrl.
			wc.setParentNodeUrl(getParentNodeUrl());
			wc.setConnectTimeout(configuration.getIntProperty("worker.connectTimeout"));
			wc.setReadTimeout(configuration.getIntProperty("worker.readTimeout"));
			wc.setHeartbeatConnectTimeout(configuration.getIntProperty("worker.heartbeat.connectTimeout"));
			wc.setHeartbeatReadTimeout(configuration.getIntProperty("worker.heartbeat.readTimeout"));
			wc.setPerfDataFile(workerMetricChannelProvider.getUnderlyingFilePath().toString());

			// Only set when the configuration was loaded from a file source; otherwise the
			// additional Spring location stays unset.
			if (configuration.getConfigFileSource() != null) {
				wc.setAdditionalSpringConfigLocation(configuration.getConfigFileSource().getLocation().getAbsolutePath());
			}

			// A blank value leaves the WorkerConfiguration default untouched; the same holds for
			// the two checks below.
			if (!UnicodeBlanks.isBlank(configuration.getProperty("worker.classpath"))) {
				wc.setAdditionalClasspath(configuration.getProperty("worker.classpath"));
			}
			if (!UnicodeBlanks.isBlank(configuration.getProperty("worker.javaExecutable"))) {
				wc.setJavaExecutable(configuration.getProperty("worker.javaExecutable"));
			}
			if (!UnicodeBlanks.isBlank(configuration.getProperty("worker.jvmOptions"))) {
				wc.setJvmOptions(configuration.getProperty("worker.jvmOptions"));
			}

			// Can throw InvalidPathException for a bad password file path, which the catch below
			// wraps like any other failure.
			wc.setSecretSettings(createSslConfiguration());
		} catch (Exception e) {
			// Any failure while reading or converting properties surfaces as one
			// WorkerConfigException carrying the cause.
			throw new WorkerConfigException("Could not create worker configuration", e);
		}

		// Validation comes before reservation, so a configuration without a parent URL never holds
		// ports.
		validateParentNodeUrl(wc);
		// The previous configuration, possibly null, is also handed to the reserver.
		workerPortManager.reservePorts2(wc, previousConfiguration);
		return wc;
	}

	/**
	 * Releases the ports reserved for the given configuration.
	 *
	 * @param workerConfiguration
	 */
	public void onWorkerStart(final WorkerConfiguration workerConfiguration) {
		// Ports reserved by createWorkerConfiguration are released once the worker process has
		// started.
		workerPortManager.releasePorts2(workerConfiguration);
	}

	/**
	 * Releases and disables the ports of the given configuration.
	 *
	 * @param workerConfiguration
	 */
	public void onWorkerStop(final WorkerConfiguration workerConfiguration) {
		// Unlike onWorkerStart, this also disables the ports of the stopped worker's
		// configuration.
		workerPortManager.releaseAndDisablePorts2(workerConfiguration);
	}

	private String getParentNodeUrl() {
		try {
			return workerHttpServerManager.getServerUrl();
		} catch (final HttpServerException e) {
			// Logged as fatal but not thrown, so building continues and the null is rejected later
			// by validateParentNodeUrl.
			logger.fatal("Configuration error: ", e);
			return null; // checked later by validateParentNodeUrl
		}
	}

	private void validateParentNodeUrl(final WorkerConfiguration wc) throws WorkerConfigException {
		// Rejects null, empty and blank URLs alike.
		if (UnicodeBlanks.isBlank(wc.getParentNodeUrl())) {
			throw new WorkerConfigException("Missing parent Node URL", wc);
		}
	}

	private String getLocalNodeId() {
		String localNodeId = clusterInfoGatherer.getNodeId();

		if (StringUtils.isEmpty(localNodeId)) {
			// fall back to "localhost" when the node id is not set
			localNodeId = "localhost";
		}

		return localNodeId;
	}

	/**
	 * Creates SSL password configuration from the worker.ssl.passwordFile property.
	 */
	private WorkerConfiguration.SslPasswordConfig createSslConfiguration() {
		// Any earlier invalid-path message is cleared first, so it remains only while the current
		// property is still invalid.
		this.workerCheckerManager.removeMessage("INVALID_SSL_PASSWORD_FILE");

		final WorkerConfiguration.SslPasswordConfig sslPasswordConfig = new WorkerConfiguration.SslPasswordConfig();
		final String passwordFile = configuration.getProperty("worker.ssl.passwordFile");
		try {
			// A blank property yields a null password file rather than a path.
			sslPasswordConfig.setPasswordFile(!UnicodeBlanks.isBlank(passwordFile) ? Paths.get(passwordFile) : null);
		} catch (InvalidPathException e) {
			final Message message = Message.createTextMsg(Response.MessageType.error, "Invalid path specified in property worker.ssl.passwordFile", e);
			// The error is published under the same key cleared above, then the exception is
			// rethrown to the caller.
			this.workerCheckerManager.setMessage("INVALID_SSL_PASSWORD_FILE", message);
			throw e;
		}

		return sslPasswordConfig;
	}

	// ============ Bean Setters ============

	@Resource
	public void setWorkerCheckerManager(WorkerConfigMonitor workerCheckerManager) {
		this.workerCheckerManager = workerCheckerManager;
	}


	@Resource
	public void setConfiguration(final ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setMultiJvmConfiguration(com.tordarel.server.worker.settings.WorkerConfiguration multiJvmManager) {
		this.multiJvmManager = multiJvmManager;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setWorkerHttpServerManager(WorkerHttpServerManager workerHttpServerManager) {
		this.workerHttpServerManager = workerHttpServerManager;
	}

	@Resource
	public void setWorkerPortManager(WorkerPortReserver workerPortManager) {
		this.workerPortManager = workerPortManager;
	}

	@Resource
	public void setWorkerMetricChannelProvider(WorkerMetricChannelProvider workerMetricChannelProvider) {
		this.workerMetricChannelProvider = workerMetricChannelProvider;
	}

}
