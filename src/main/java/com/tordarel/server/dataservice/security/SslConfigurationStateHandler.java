/*
 * Handles persistence lifecycle events for SslConfiguration entities. It validates a configuration
 * before it is created or updated, and afterwards starts, restarts or stops the matching HTTPS
 * server through HttpServerManager. Each state-changing path first resets the SSL configuration
 * cache, then gathers the manager's messages into a new Response. Any exception, such as one
 * raised when the lifecycle lock wait is interrupted, becomes an error message instead of
 * propagating.
 */
package com.tordarel.server.dataservice.security;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.SslConfiguration;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

/**
 * Handler for life cycle events of {@link SslConfiguration} entities.
 *
 */
public class SslConfigurationStateHandler extends LifecycleAwareBase {

	private HttpServerManager httpServerManager;
	private SslConfigurationValidator sslConfigurationValidator;
	private Cache cache;
	
	private static final String MSG_SERVER_CHANGE_STATE_ERROR = "MSG_SERVER_CHANGE_STATE_ERROR";
	private static final String MSG_SERVER_ERROR_START = "MSG_SERVER_ERROR_START";

	/**
	 * Restarts a server. It stops the server only if it is running, then starts it only if the
	 * configuration is enabled. A running server whose configuration is now disabled is just
	 * stopped, and an enabled one that was not running is just started.
	 */
	public Response<SslConfiguration> applyConfiguration(SslConfiguration configuration) {
		cache.resetSslConfigurationCache(false);
		
		Response<SslConfiguration> response = new Response<SslConfiguration>();
		try {
			if (httpServerManager.isServerRunning(configuration.getId())) {
				response.addMessages(httpServerManager.stopServer(configuration.getId()));
			}
			if (configuration.isEnabled()) {
				response.addMessages(httpServerManager.startServer(configuration));
			}
		} catch (Exception t) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_CHANGE_STATE_ERROR, t));
		}
		return response;
	}

	/**
	 * A disabled configuration gives an empty response; startServer itself reports a server that
	 * is already running.
	 */
	public Response<SslConfiguration> startConfiguration(SslConfiguration configuration) {
		cache.resetSslConfigurationCache(false);
		
		Response<SslConfiguration> response = new Response<SslConfiguration>();
		try {
			if (configuration.isEnabled()) {
				response.addMessages(httpServerManager.startServer(configuration));
			}
		} catch (Exception t) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_ERROR_START, t));
		}
		return response;
	}

	/**
	 * Stops only a running server; otherwise the response stays empty, so the not-running warning
	 * from stopServer is never produced on this path.
	 */
	public Response<SslConfiguration> stopConfiguration(SslConfiguration configuration) {
		cache.resetSslConfigurationCache(false);
		
		Response<SslConfiguration> response = new Response<SslConfiguration>();
		try {
			if (httpServerManager.isServerRunning(configuration.getId())) {
				response.addMessages(httpServerManager.stopServer(configuration.getId()));
			}
		} catch (Exception t) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, MSG_SERVER_CHANGE_STATE_ERROR, t));
		}
		return response;
	}

	/**
	 * Creation and update are checked by the same validator call.
	 */
	public Response<SslConfiguration> validatePreCreate(SslConfiguration configuration) {
		return sslConfigurationValidator.checkConfiguration(configuration);
	}

	public Response<SslConfiguration> validatePreUpdate(SslConfiguration configuration) {
		return sslConfigurationValidator.checkConfiguration(configuration);
	}

	@Resource
	public void setHttpServerManager(HttpServerManager httpServerManager) {
		this.httpServerManager = httpServerManager;
	}

	@Resource
	public void setSslConfigurationValidator(SslConfigurationValidator sslConfigurationValidator) {
		this.sslConfigurationValidator = sslConfigurationValidator;
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * Each callback casts its argument to SslConfiguration, so any other type throws
	 * ClassCastException. Deletion stops the server, update restarts it, and creation starts it.
	 */
	@Override
	public Response deleted(Object persistentObject) {
		return stopConfiguration((SslConfiguration)persistentObject);
	}

	@Override
	public Response updated(Object persistentObject) {
		return applyConfiguration((SslConfiguration)persistentObject);
	}

	@Override
	public Response preUpdate(Object persistentObject) {
		return validatePreUpdate((SslConfiguration)persistentObject);
	}

	@Override
	public Response created(Object persistentObject) {
		return startConfiguration((SslConfiguration)persistentObject);
	}

	@Override
	public Response preCreate(Object persistentObject) {
		return validatePreCreate((SslConfiguration)persistentObject);
	}
}
