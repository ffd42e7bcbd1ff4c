/*
 * Lifecycle handling for JMS listeners on node-dependent producers. It adds JMS cache handling,
 * creates producers as a proxy bean and validates the connection factory, the destination and the
 * password.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.server.events.producers.JmsEventProducerProxy;
import com.tordarel.server.events.producers.EventProducer;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.security.DigestAuthorizersSupplier;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.util.crypto.SecureParametersUtils;
import org.jetel.util.string.UnicodeBlanks;

public class JmsEventListenerLifecycleAware extends NodeDependentEventListenerLifecycleAware<JmsEventListener> {
	
	private static Logger log = Logger.getLogger(JmsEventListenerLifecycleAware.class);
	
	@Override
	protected void resetListenersCache(boolean distributed) {
		super.resetListenersCache(distributed);
		cache.resetJmsEventListenersCache(true);
	}

	@Override
	public EventProducer<JmsEventListener> createEventProducer() {
		try {
			// A LinkageError from the lookup is logged, with the stack trace at debug level, and
			// rethrown, so the caller still sees the failure.
			return (JmsEventProducerProxy)applicationContext.getBean("jmsEventProducerProxy");
		} catch (LinkageError e) {
			log.warn("JMS listener lifecycle; cannot init the listener: incomplete classpath "
					+ e.getMessage());
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage(), e);
			}
			throw e;
		}
	}
	
	@Override
	public Response<Object> validateAttributes(JmsEventListener item) {
		Response<Object> response = super.validateAttributes(item);
		
		// jms specific constraints
		
		if (UnicodeBlanks.isBlank(item.getConnectionFactoryJndi())) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JMS_SPECIFY_CONNECTION_FACTORY_NAME"));
		}
		if (UnicodeBlanks.isBlank(item.getDestinationJndi())) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JMS_SPECIFY_QUEUE_TOPIC_NAME"));
		}
		// A blank password is accepted. An encrypted one must decrypt with the injected encryptor,
		// and any other value must verify with the JMS digest authorizer, where a null result
		// counts as failure. Any exception is attached to the error message.
		if (!UnicodeBlanks.isBlank(item.getPassword())) {
			if (SecureParametersUtils.isEncryptedText(item.getPassword())) {
				try {
					encryptor.decrypt(item.getPassword());
				} catch (Exception e) {
					response.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JMS_CANNOT_DECRYPT_PASSWORD", e));
				}
			}
			else {
				try {
					if (DigestAuthorizersSupplier.getJmsEventListenerDigestAuthorizer().verifyToken(item.getPassword()) == null) {
						response.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JMS_CANNOT_DECRYPT_PASSWORD"));
					}
				} catch (Exception e) {
					response.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_JMS_CANNOT_DECRYPT_PASSWORD", e));
				}
			}
		}
		
		return response;
	}

	@Override
	List<JmsEventListener> getListeners() {
		// Returns a mutable copy of the cached JMS listeners.
		return new ArrayList<JmsEventListener>(cache.getJmsEventListeners());
	}

}
