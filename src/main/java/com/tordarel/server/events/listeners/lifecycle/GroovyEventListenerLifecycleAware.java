/*
 * Lifecycle handling for Groovy script listeners, which run on node-dependent producers taken from
 * the Spring context. It adds Groovy cache handling, a periodic check of the live producers and
 * validation of the check interval and script.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.events.producers.GroovyEventProducer;
import com.tordarel.server.events.producers.EventProducer;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class GroovyEventListenerLifecycleAware extends NodeDependentEventListenerLifecycleAware<GroovyEventListener> {
	
	private static Logger log = Logger.getLogger(GroovyEventListenerLifecycleAware.class);
	
	private static final String GROOVY_CODE_MISSING_KEY = "MSG_LISTENER_VALIDATION_SPECIFY_GROOVY_CODE";
	private static final String CHECK_INTERVAL_INVALID_KEY = "MSG_EVENT_LISTENER_CHECK_INTERVAL_POSITIVE_INTEGER";
	
	@Override
	protected void resetListenersCache(boolean distributed) {
		super.resetListenersCache(distributed);
		cache.resetGroovyEventListenersCache(true);
	}
	
	@Override
	List<GroovyEventListener> getListeners() {
		// Copies the cached listeners into a new list, so callers can change it without touching
		// the cache.
		return new ArrayList<GroovyEventListener>(cache.getGroovyEventListeners());
	}
	
	@Override
	EventProducer<GroovyEventListener> createEventProducer() {
		// Each call looks up the producer bean by name and casts it to the Groovy producer type.
		return (GroovyEventProducer) applicationContext.getBean("groovyEventProducer");
	}
	
	/**
	 * This no-argument overload runs check on every Groovy producer in eventProducers. A Throwable
	 * from one producer is logged, and the remaining producers are still checked.
	 */
	public void checkActiveListeners() {
		final Collection<EventProducer<GroovyEventListener>> producers = eventProducers.values();
		for (EventProducer<GroovyEventListener> producer : producers) {
			if (producer instanceof GroovyEventProducer) {
				GroovyEventProducer groovyProducer = (GroovyEventProducer) producer;
				try {
					groovyProducer.check();
				} catch (Throwable t) {
					log.warn(t.getMessage(), t);
				}
			}
		}
	}
	
	@Override
	public Response<Object> validateAttributes(GroovyEventListener item) {
		Response<Object> response = super.validateAttributes(item);
		
		// groovy specific constraints
		
		if (item.getCheckInterval() == null || item.getCheckInterval().intValue() <= 0) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, CHECK_INTERVAL_INVALID_KEY));
		}

		if (UnicodeBlanks.isBlank(item.getGroovyCode())) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, GROOVY_CODE_MISSING_KEY));
		}
		else {
			// The bundled example script is read as UTF-8 to compare against the submitted code.
			String listenerExampleContent = groovyHelper.getResourceAsString("/WEB-INF/groovy_examples/listener_example.groovy", Charset.forName("UTF-8"));
			// Both texts are converted to DOS line endings first, so code that differs from the
			// example only in line endings still counts as missing.
			if (item.getGroovyCode() == null || StringUtils.convertUnixToDos(item.getGroovyCode()).equals(StringUtils.convertUnixToDos(listenerExampleContent))) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, GROOVY_CODE_MISSING_KEY));
			}
		}
		
		return response;
	}

}
