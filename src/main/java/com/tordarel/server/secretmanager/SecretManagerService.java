/*
 * Offers validate, create, update, delete and list operations for secret managers, each returning
 * a Response that gathers messages instead of throwing. Create, update and delete first collect
 * lifecycle validation messages, call persistence only when those leave the response in no error
 * state, then let SecretManagerLifecycleAware clear the caches and add its own messages. Listing
 * reads from the shared cache. As a server event listener, every GenericClusterEvent clears the
 * caches locally without starting a new cluster event.
 */
package com.tordarel.server.secretmanager;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.event.GenericClusterEvent;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.authority.SecretRegistry;
import com.tordarel.server.persistent.SecretManager;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;

import java.util.List;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecretManagerService implements ServerEventListener {

	private final static Logger LOGGER = LogManager.getLogger(SecretManagerService.class);

	private Cache cache;
	private SecretManagerLifecycleAware secretManagerLifecycleAware;
	private PersistenceService persistenceService;
	private SecretRegistry secretResolver;

	public SecretManagerService() {
		
	}
	
	/**
	 * A dry run: it runs the validator and then the registry check, persists nothing, leaves the
	 * caches alone and never sets a bean.
	 */
	public Response<Boolean> validate(SecretManager secretManager) {
		Response<Boolean> response = new Response<Boolean>();

		try {
			//validations
			response.addMessages(secretManagerLifecycleAware.validateCreate(secretManager));
			// The registry check runs only if the validator produced no error; for example, after
			// a validator error the response holds only the validator's messages.
			if (response.getType() != ResponseType.error) {
				try {
					secretResolver.validateSecretManager(secretManager);
					
					LOGGER.debug("Secret Manager {} has been validated. ", secretManager.getName());
					response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_SECRET_MANAGER_VALIDATED").addParam(secretManager.getName()));
				} catch (Exception ex) {
					LOGGER.info("Secret Manager {} validation failed. ", secretManager.getName(), ex);
					response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SECRET_MANAGER_VALIDATION_FAILED", ex));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Secret Manager validation failed", e);
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SECRET_MANAGER_VALIDATION_FAILED", e));
		}
		return response;
	}
	
	public Response<SecretManager> create(SecretManager secretManager) {
		Response<SecretManager> response = new Response<SecretManager>();
		
		try {
			//validations
			response.addMessages(secretManagerLifecycleAware.validateCreate(secretManager));

			if (response.getType() != ResponseType.error) {
				//persistence creation
				SecretManager existing = persistenceService.createSecretManager(secretManager);
				LOGGER.debug("Secret Manager {} has been added. ", secretManager.getName());
				
				// The caches are cleared only once the persistence call has returned, so an
				// exception from createSecretManager skips the clear and is reported as
				// MSG_SECRET_MANAGER_UNABLE_TO_CREATE.
				Response<SecretManager> createdResponse = secretManagerLifecycleAware.handleCreated(existing);
			
				response.setBean(existing);
				response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_SECRET_MANAGER_CREATED").addParam(existing.getName()));
				response.addMessages(createdResponse);
			}

		} catch (Exception e) {
			// Messages added before the exception are kept and this error is appended; the bean
			// may be unset.
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SECRET_MANAGER_UNABLE_TO_CREATE", e));
		}
		return response;
	}

	/**
	 * Follows the same flow as create, but validation goes through validateUpdate.
	 */
	public Response<SecretManager> update(SecretManager secretManager) {
		Response<SecretManager> response = new Response<>();
		
		try {
			//validations
			response.addMessages(secretManagerLifecycleAware.validateUpdate(secretManager));

			if (response.getType() != ResponseType.error) {
				//persistence update
				SecretManager existing = persistenceService.updateSecretManager(secretManager);
				LOGGER.debug("Secret Manager {} has been updated. ", secretManager.getName());
				
				Response<SecretManager> updateResponse = secretManagerLifecycleAware.handleUpdated(existing);
			
				response.setBean(existing);
				response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_SECRET_MANAGER_UPDATED").addParam(existing.getName()));
				response.addMessages(updateResponse);
			}

		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SECRET_MANAGER_UNABLE_TO_UPDATE", e));
		}
		return response;
	}

	public Response<Object> delete(SecretManager secretManager) {
		Response<Object> response = new Response<Object>();
		
		try {
			// preDelete is not overridden in SecretManagerLifecycleAware, so the inherited
			// LifecycleAwareBase behaviour decides whether deletion proceeds.
			response.addMessages(secretManagerLifecycleAware.preDelete(secretManager));

			if (response.getType() != ResponseType.error) {
				//persistence deletion
				persistenceService.deleteSecretManager(secretManager);
				LOGGER.debug("Secret Manager {} has been deleted. ", secretManager.getName());
				
				// The argument object is handed on because the delete call returns nothing, and
				// the response bean is never set.
				Response<SecretManager> createdResponse = secretManagerLifecycleAware.handleDeleted(secretManager);
			
				response.addMessage(Message.createKeyMsg(MessageType.info, "MSG_SECRET_MANAGER_DELETED").addParam(secretManager.getName()));
				response.addMessages(createdResponse);
			}

		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_SECRET_MANAGER_UNABLE_TO_DELETE", e));
		}
		return response;
	}
	
	public Response<List<SecretManager>> getSecretManagers() {
		Response<List<SecretManager>> response = new Response<>();
		// Reads from the shared cache, not from persistence.
		response.setBean(cache.getSecretManagers());
		return response;
	}
	
	/**
	 * Clears the secret manager cache.
	 * 
	 * @return same as {@link SecretManagerLifecycleAware#clearCache()}
	 */
	public Response<Void> clearCache() {
		return secretManagerLifecycleAware.clearCache();
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof GenericClusterEvent) {
			// Any GenericClusterEvent, whatever its kind, triggers the clear, and other events are
			// ignored; passing false keeps this from starting another cluster event.
			secretManagerLifecycleAware.clearCache(false);
			return;
		}
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	@Resource
	public void setSecretManagerLifecycleAware(SecretManagerLifecycleAware secretManagerLifecycleAware) {
		this.secretManagerLifecycleAware = secretManagerLifecycleAware;
	}
	
	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@Resource
	public void setSecretResolver(SecretRegistry secretResolver) {
		this.secretResolver = secretResolver;
	}
}
