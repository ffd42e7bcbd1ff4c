package com.tordarel.server.events.listener;

import com.tordarel.server.events.types.AbstractServerEvent;
import com.tordarel.server.events.types.FileEvent;
import com.tordarel.server.events.types.GraphServerEvent;
import com.tordarel.server.events.types.GroovyEvent;
import com.tordarel.server.events.types.JmsEvent;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.events.types.JobflowServerEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.enums.GenericJobEventType;
import com.tordarel.server.security.LicenseModules;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Processes the events that event listeners wait for: graph and jobflow events of job runs, and the
 * events fired by file, Groovy and JMS listeners. Finds the enabled listeners an event is meant for
 * and notifies each of them asynchronously, under the licence module of its listener type.
 */
public class ServerEventProcessor extends AsyncEventNotifier {

	public static final String BEAN_NAME = "serverEventProcessor";

	private static final Logger log = Logger.getLogger(ServerEventProcessor.class);

	@Override
	public void notifyListener(IServerEvent event) {
		// An event of none of the types below is ignored without any log output.
		if (event instanceof GraphServerEvent) {
			GraphServerEvent graphEvent = (GraphServerEvent) event;
			RunRecord runRecord = graphEvent.getRunRecord();
			// Listeners are looked up by the run record's sandbox and job file, so an event
			// without a run record reaches no listener.
			if (runRecord != null) {
				processJobEvent(LicenseModules.graphEventsListener, graphEvent,
						cache.getListenersForGraph(runRecord.getSandbox(), runRecord.getJobFile()));
			}
		} else if (event instanceof JobflowServerEvent) {
			JobflowServerEvent jobflowEvent = (JobflowServerEvent) event;
			RunRecord runRecord = jobflowEvent.getRunRecord();
			if (runRecord != null) {
				processJobEvent(LicenseModules.jobflowEventsListener, jobflowEvent,
						cache.getListenersForJobflow(runRecord.getSandbox(), runRecord.getJobFile()));
			}
		} else if (event instanceof FileEvent) {
			processListenerOwnEvent(LicenseModules.fileEventsListener, (FileEvent) event, ((FileEvent) event).getFileEventListener());
		} else if (event instanceof GroovyEvent) {
			processListenerOwnEvent(LicenseModules.groovyEventsListener, (GroovyEvent) event, ((GroovyEvent) event).getGroovyEventListener());
		} else if (event instanceof JmsEvent) {
			processListenerOwnEvent(LicenseModules.jmsEventsListener, (JmsEvent) event, ((JmsEvent) event).getJmsEventListener());
		}
	}

	/**
	 * Notifies every enabled listener of the job whose event type is the event's; each gets its own
	 * copy of the event, since processing marks the event with the listener.
	 */
	private void processJobEvent(LicenseModules module, JobServerEvent event, List<? extends AbstractJobEventListener> candidates) {
		if (log.isDebugEnabled()) {
			log.debug("processing job event: " + event);
		}
		for (AbstractJobEventListener listener : candidates) {
			// Disabled listeners are skipped here even when the lookup returns them.
			if (listener.isEnabled() && matches(listener, event)) {
				log.info("Event " + event + " matches listener " + listener);
				notifyListenerAsync(module, event.createCopy(), listener);
			}
		}
	}

	/**
	 * A timeout listener is notified only about the timeout its own timer fired.
	 */
	private static boolean matches(AbstractJobEventListener listener, JobServerEvent event) {
		if (listener.getJobEventType() != event.getType()) {
			return false;
		}
		// Example: a listener with timeout 60000 and an event with timeout 30000 do not match,
		// even though both have the timeout type. Any other type matches on the type alone.
		return event.getType().getGenericJobEventType() != GenericJobEventType.TIMEOUT || listener.getTimeout() == event.getTimeout();
	}

	/**
	 * Events of file, Groovy and JMS listeners carry the listener that fired them.
	 */
	private void processListenerOwnEvent(LicenseModules module, AbstractServerEvent event, AbstractEventListener listener) {
		if (log.isDebugEnabled()) {
			log.debug("processing listener event: " + event);
		}
		// Without a listener there is no one to notify, and the event is dropped after the debug
		// log.
		if (listener != null) {
			log.info("Event " + event + " of listener " + listener);
			// Unlike job events, this passes the event itself rather than a copy, because exactly
			// one listener receives it.
			notifyListenerAsync(module, event, listener);
		}
	}
}
