package com.tordarel.server.events.types;

import com.tordarel.server.persistent.KafkaEventListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Event fired by a Kafka event listener for a received message; the message properties become the
 * event properties.
 */
public class KafkaEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 7920190599488625578L;

	/**
	 * Names of the properties a Kafka event passes to its task.
	 */
	public static final List<String> IMPLICIT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
			"EVENT_KAFKA_TOPICS", "EVENT_KAFKA_TOPICS_PATTERN", "EVENT_KAFKA_GROUP"));

	private final KafkaEventListener eventListener;

	public KafkaEvent(KafkaEventListener eventListener, Properties messageProperties) {
		this.eventListener = eventListener;
		// The listener may be null. Then no triggered-by name is set, and getSourceDescription()
		// returns just "Kafka message" without the listener suffix.
		addProperties(messageProperties);
		if (eventListener != null) {
			setTriggeredByName(eventListener.getName());
		}
	}

	public KafkaEventListener getKafkaEventListener() {
		return eventListener;
	}

	@Override
	public String getSourceDescription() {
		// With listener "orders" and id 5, this gives: Kafka message (listener "orders" [5]).
		return ListenerEventUtils.createEventSourceDescription("Kafka message", eventListener);
	}
}
