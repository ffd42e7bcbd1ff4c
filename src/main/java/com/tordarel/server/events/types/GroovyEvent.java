package com.tordarel.server.events.types;

import com.tordarel.server.persistent.GroovyEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Event fired by a Groovy event listener whose condition script returned true. The properties set
 * by the script become the event properties.
 */
public class GroovyEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 6968670999543279093L;

	public static final String EVENT_GROOVY_LISTENER_ID = "EVENT_GROOVY_LISTENER_ID";
	public static final String EVENT_GROOVY_LISTENER_NAME = "EVENT_GROOVY_LISTENER_NAME";

	/**
	 * Names of the properties a Groovy event always passes to its task.
	 */
	public static final List<String> GROOVY_EVENT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			EVENT_GROOVY_LISTENER_ID, EVENT_GROOVY_LISTENER_NAME));

	private final GroovyEventListener eventListener;

	public GroovyEvent(GroovyEventListener eventListener, Properties scriptProperties) {
		this.eventListener = eventListener;
		// Script properties go in first, so the listener id and name set below replace script
		// values under the same keys.
		addProperties(scriptProperties);
		if (eventListener != null) {
			setUser(eventListener.getOwner());
			setTriggeredByName(eventListener.getName());
			setProperty(EVENT_GROOVY_LISTENER_ID, String.valueOf(eventListener.getId()));
			setProperty(EVENT_GROOVY_LISTENER_NAME, eventListener.getName());
		}
	}

	public GroovyEventListener getGroovyEventListener() {
		return eventListener;
	}

	@Override
	public String getSourceDescription() {
		return ListenerEventUtils.createEventSourceDescription("Groovy condition", eventListener);
	}
}
