/*
 * Starts, after the server is up, every enabled SSL configuration that the persistence service
 * returns and whose connector is not yet running. Both collaborators are injected through the
 * setters and must be set before initialize is called. Each configuration is handled in its own
 * try block, and the outcome is only logged, never thrown.
 */
package com.tordarel.server.dataservice.security;

import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Starts the HTTPS connectors of the enabled SSL configurations when the server has started.
 * A connector that fails to start is logged; the others start regardless.
 */
public class SslConfigurationManager {

	private static final Logger log = Logger.getLogger(SslConfigurationManager.class);

	private PersistenceService persistenceService;
	private HttpServerManager httpServerManager;

	public void initialize() {
		for (SslConfiguration configuration : persistenceService.findSslConfigurations()) {
			// Skipping running connectors makes a repeated call harmless: a configuration already
			// started is not started a second time.
			if (!configuration.isEnabled() || httpServerManager.isServerRunning(configuration.getId())) {
				continue;
			}
			try {
				Response<SslConfiguration> response = httpServerManager.startServer(configuration);
				// A null response counts as success and goes to the info log; only a response
				// flagged as an error logs its messages.
				if (response != null && response.isError()) {
					for (Message message : response.getErrorMessages()) {
						log.error("HTTPS connector '" + configuration.getName() + "' failed to start: " + message);
					}
				} else {
					log.info("HTTPS connector '" + configuration.getName() + "' started on port " + configuration.getPort());
				}
			} catch (Exception e) {
				log.error("HTTPS connector '" + configuration.getName() + "' failed to start", e);
			}
		}
	}

	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setHttpServerManager(HttpServerManager httpServerManager) {
		this.httpServerManager = httpServerManager;
	}
}
