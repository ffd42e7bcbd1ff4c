package com.tordarel.server.worker.check;

import com.tordarel.server.config.ServerConfiguration;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Checks whether SSL is properly configured on embedded worker.
 */
public class SslConfigChecker extends AbstractWorkerChecker {

	private static final String sslConfigMissingKey = "MSG_WORKER_SSL_CONFIGURATION_MISSING";
	private ServerConfiguration configuration;

	@Override
	public void validateOnStartup() {
		this.clearMessages(sslConfigMissingKey);

		// check SSL properties if https is enabled
		final String clusterUrl = configuration.getProperty("cluster.http.url");
		// SSL settings are checked only when the cluster URL starts with "https"; a null URL skips
		// the check.
		if (clusterUrl != null && clusterUrl.startsWith("https")) {
			// Reported if no key store is set in any of the three sources, or no key store
			// password is set in any of them. It is also reported if worker.ssl.enabled is set and
			// false; an absent worker.ssl.enabled does not trigger it.
			if (
					// all locations for key store are blank
					(UnicodeBlanks.isBlank(configuration.getProperty("worker.ssl.keyStore")) &&
							UnicodeBlanks.isBlank(configuration.getProperty("javax.net.ssl.keyStore")) &&
							UnicodeBlanks.isBlank(System.getProperty("javax.net.ssl.keyStore"))) ||
							// all locations for key store password are blank
							(UnicodeBlanks.isBlank(configuration.getProperty("worker.ssl.keyStorePassword")) &&
									UnicodeBlanks.isBlank(configuration.getProperty("javax.net.ssl.keyStorePassword")) &&
									UnicodeBlanks.isBlank(System.getProperty("javax.net.ssl.keyStorePassword"))) ||
									// ssl channel is explicitly denied
									(configuration.getProperty("worker.ssl.enabled") != null && !configuration.getBooleanProperty("worker.ssl.enabled"))) {

				reportMessage(sslConfigMissingKey, true);
			}
		}
	}

	@Override
	public void onConfigChanged() {
		validateOnStartup();
	}

	@Resource
	public synchronized void setConfiguration(final ServerConfiguration configuration) {
		this.configuration = configuration;
	}

}
