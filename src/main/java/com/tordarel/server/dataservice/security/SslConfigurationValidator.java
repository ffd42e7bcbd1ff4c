/*
 * Validates an SSL configuration and collects every problem as an error message in one response
 * wrapping that configuration, instead of stopping at the first. It checks the name, the port
 * range, that no other configuration uses the port, the key store file and password, and, only
 * when a trust store path is given, that file and its password. An empty message list means the
 * configuration passed.
 */
package com.tordarel.server.dataservice.security;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

/**
 * Checks an SSL configuration before it is created or updated: it needs a name, a valid port not
 * used by another configuration, a key store file and its password; a trust store, when given,
 * needs a password and an existing file too.
 */
public class SslConfigurationValidator {

	/**
	 * Valid TCP ports; zero and negative values are rejected along with anything above 65535.
	 */
	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535;

	private Cache cache;

	public Response<SslConfiguration> checkConfiguration(SslConfiguration configuration) {
		Response<SslConfiguration> response = new Response<SslConfiguration>(configuration);
		if (UnicodeBlanks.isBlank(configuration.getName())) {
			error(response, "The name of the HTTPS connector is missing.");
		}
		if (configuration.getPort() < MIN_PORT || configuration.getPort() > MAX_PORT) {
			error(response, "Port " + configuration.getPort() + " is out of the range " + MIN_PORT + "-" + MAX_PORT + ".");
		} else if (cache != null) {
			SslConfiguration other = cache.getSslConfigurationByPort(configuration.getPort());
			// Matching ids mean the configuration found is the one being updated. For example,
			// updating id 7 on port 8443 passes when the cache returns id 7 for 8443, but fails
			// when it returns id 3.
			if (other != null && other.getId() != configuration.getId()) {
				error(response, "Port " + configuration.getPort() + " is already used by HTTPS connector '" + other.getName() + "'.");
			}
		}
		if (UnicodeBlanks.isBlank(configuration.getKeyStorePath())) {
			error(response, "The key store of the HTTPS connector is missing.");
		} else if (!new File(configuration.getKeyStorePath()).isFile()) {
			error(response, "Key store file '" + configuration.getKeyStorePath() + "' does not exist.");
		}
		if (UnicodeBlanks.isBlank(configuration.getKeyStorePassword())) {
			error(response, "The key store password of the HTTPS connector is missing.");
		}
		// The trust store is optional; its file and password are checked only when a non-blank
		// path is set.
		if (!UnicodeBlanks.isBlank(configuration.getTrustStorePath())) {
			if (!new File(configuration.getTrustStorePath()).isFile()) {
				error(response, "Trust store file '" + configuration.getTrustStorePath() + "' does not exist.");
			}
			if (UnicodeBlanks.isBlank(configuration.getTrustStorePassword())) {
				error(response, "The trust store password of the HTTPS connector is missing.");
			}
		}
		return response;
	}

	private static void error(Response<SslConfiguration> response, String text) {
		response.addMessage(Message.createTextMsg(Response.MessageType.error, text));
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
}
