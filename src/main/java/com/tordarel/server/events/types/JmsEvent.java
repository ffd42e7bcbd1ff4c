package com.tordarel.server.events.types;

import com.tordarel.server.persistent.JmsEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Event fired by a Jms event listener for a received message; the message properties become the
 * event properties.
 */
public class JmsEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 1005630686026179988L;

	/**
	 * Names of the properties a Jms event passes to its task.
	 */
	public static final List<String> IMPLICIT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			"JMS_MSG_CLASS", "JMS_MSG_CORRELATIONID", "JMS_MSG_DELIVERYMODE", "JMS_MSG_DESTINATION", "JMS_MSG_EXPIRATION", "JMS_MSG_MESSAGEID", "JMS_MSG_PRIORITY", "JMS_MSG_REDELIVERED", "JMS_MSG_REPLYTO", "JMS_MSG_TIMESTAMP", "JMS_MSG_TYPE", "JMS_TEXT"));

	/**
	 * Names of the dictionary entries (additional data) a JMS event passes to its task.
	 */
	public static final List<String> IMPLICIT_DICTIONARY_ENTRIES = Collections.unmodifiableList(Arrays.asList(
			"JMS_DATA_MSG", "JMS_DATA_TEXT", "JMS_DATA_STREAM", "JMS_DATA_OBJECT"));

	private final JmsEventListener eventListener;

	public JmsEvent(JmsEventListener eventListener, Properties messageProperties) {
		this.eventListener = eventListener;
		addProperties(messageProperties);
		if (eventListener != null) {
			// Unlike FileEvent and GroovyEvent, no user is set here; the creator has to set it.
			setTriggeredByName(eventListener.getName());
		}
	}

	public JmsEventListener getJmsEventListener() {
		return eventListener;
	}

	@Override
	public String getSourceDescription() {
		return ListenerEventUtils.createEventSourceDescription("Jms message", eventListener);
	}
}
