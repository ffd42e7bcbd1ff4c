/*
 * Validates secret manager definitions before create and update, and after a create, update or
 * delete clears the secret manager caches. The overridden lifecycle callbacks cast the untyped
 * bean to SecretManager and hand it to public typed methods, which SecretManagerService also calls
 * directly. Clearing resets the shared cache and the secret registry, and can optionally start a
 * cluster event for resetting the secret manager cache.
 */
package com.tordarel.server.secretmanager;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.authority.SecretRegistry;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import javax.annotation.Resource;

public class SecretManagerLifecycleAware extends LifecycleAwareBase {
	
	/**
	 * Key of the info message that is attached to every result of clearCache.
	 */
	private static final String CACHE_CLEARED_MESSAGE_KEY = "msg_secret_manager_cache_cleared";

	private SecretManagerJobValidator secretManagerJobValidator;
	private Cache cache;
	private SecretRegistry secretResolver;
	private ClusterEventCreator clusterEventCreator;

	public Response<SecretManager> validateCreate(SecretManager secretManager) {
		// Create and update both go through this same validator, so they are checked by identical
		// rules.
		return secretManagerJobValidator.validate(secretManager);
	}

	public Response<SecretManager> handleCreated(SecretManager secretManager) {
		clearCache();
		return new Response<SecretManager>(secretManager);
	}

	@Override
	public Response preCreate(Object bean) {
		// The cast is unchecked, so a bean of any other type throws ClassCastException here.
		return validateCreate((SecretManager) bean);
	}

	@Override
	public Response created(Object bean) {
		return handleCreated((SecretManager) bean);
	}

	public Response<SecretManager> validateUpdate(SecretManager secretManager) {
		return secretManagerJobValidator.validate(secretManager);
	}

	public Response<SecretManager> handleUpdated(SecretManager secretManager) {
		clearCache();
		return new Response<SecretManager>(secretManager);
	}

	@Override
	public Response preUpdate(Object bean) {
		return validateUpdate((SecretManager) bean);
	}

	@Override
	public Response updated(Object bean) {
		return handleUpdated((SecretManager) bean);
	}

	public Response<SecretManager> handleDeleted(SecretManager secretManager) {
		clearCache();
		// Unlike the create and update handlers, this returns a response with no bean set.
		return new Response<SecretManager>();
	}

	@Override
	public Response deleted(Object bean) {
		return handleDeleted((SecretManager) bean);
	}
	
	public Response<Void> clearCache() {
		// This variant always starts the cluster event and is the one the created, updated and
		// deleted handlers use.
		return clearCache(true);
	}
	
	public Response<Void> clearCache(boolean createClusterNodeEvent) {
		cache.resetSecretManagersCache(false);
		secretResolver.clearCache();

		// False is passed when the clear was itself triggered by a received cluster event, so that
		// handling it does not start another one.
		if (createClusterNodeEvent) {
			clusterEventCreator.startEventResetSecretManagerCache();
		}
		
		Response<Void> response = new Response<Void>();
		response.addMessage(Message.createKeyMsg(MessageType.info, CACHE_CLEARED_MESSAGE_KEY));
		return response;
	}

	@Resource
	public void setSecretManagerJobValidator(SecretManagerJobValidator secretManagerJobValidator) {
		this.secretManagerJobValidator = secretManagerJobValidator;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	@Resource
	public void setSecretResolver(SecretRegistry secretResolver) {
		this.secretResolver = secretResolver;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}
}
