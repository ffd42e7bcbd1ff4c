/*
 * Provides the common pipeline for listener-driven events. processListenerEvent stamps the
 * listener name on the event, attaches the health monitor listener, and wraps the event with a
 * source description that includes the listener. It then passes the wrapper and the listener's
 * task to processEvent. The wrapper forwards every call to the original event except the source
 * description, which it stores itself, so the original event's description is left unchanged.
 */
package com.tordarel.server.events.listener;

import com.tordarel.server.archivator.EventListener;
import com.tordarel.server.events.types.AbstractServerEvent;
import com.tordarel.server.events.types.ListenerEventUtils;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.LicenseModules;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Base class and common functionality for concrete event types (listeners)
 * 
 *
 */
public abstract class ListenerEventProcessor extends AbstractEventProcessor {

    protected EventProcessingContext processListenerEvent(LicenseModules modules, AbstractServerEvent event, AbstractEventListener listener) {
		// This is set on the original event before wrapping; the wrapper forwards
		// getTriggeredByName, so both the original and the wrapped view report the listener's
		// name.
		event.setTriggeredByName(listener.getName());

		event.addListener(healthMonitorTaskListener);

		WrappedServerEvent wrappedEvent = new WrappedServerEvent(event);
		// The new description combines the event's own source description with the listener, and
		// it lives only on the wrapper.
		wrappedEvent.setSourceDescription(ListenerEventUtils.createEventSourceDescription(event.getSourceDescription(), listener));
		return super.processEvent(modules, wrappedEvent, listener.getTask());
	}
	
	/**
	 * Lets consumers of a wrapped event reach the underlying event, for example to check its
	 * concrete type.
	 */
	public static interface WrappedEvent {
		public IServerEvent getWrappedEvent();
	}
	
	private static class WrappedServerEvent implements WrappedEvent, IServerEvent {

		private static final long serialVersionUID = 1L;

		private IServerEvent wrappedEvent;
		
		/**
		 * Stays null until setSourceDescription is called; processListenerEvent always sets it
		 * right after construction.
		 */
		private String sourceDescription;
		
		public WrappedServerEvent(IServerEvent wrappedEvent) {
			super();
			this.wrappedEvent = wrappedEvent;
		}

		@Override
        public Properties getProperties() {
			return wrappedEvent.getProperties();
        }

		@Override
        public String getSourceDescription() {
	        return sourceDescription;
        }

		public void setSourceDescription(String sourceDescription) {
        	this.sourceDescription = sourceDescription;
        }

		@Override
		public User getUser() {
			return wrappedEvent.getUser();
		}

		@Override
		public void setUser(User user) {
			wrappedEvent.setUser(user);
		}

		
		@Override
		public Long getUserId() {
			return wrappedEvent.getUserId();
		}

		@Override
		public List<EventListener> getListeners() {
			return wrappedEvent.getListeners();
		}

		@Override
		public Map<String, Object> getAdditionalData() {
			return wrappedEvent.getAdditionalData();
		}

		@Override
        public IServerEvent getWrappedEvent() {
			return wrappedEvent;
        }

		@Override
		public String getTriggeredByName() {
			return wrappedEvent.getTriggeredByName();
		}

		@Override
		public void setTriggeredByName(String triggeredByName) {
			wrappedEvent.setTriggeredByName(triggeredByName);
		}
	}
}
