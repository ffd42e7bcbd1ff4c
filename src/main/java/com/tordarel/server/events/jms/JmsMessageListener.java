/*
 * Receives messages from one JMS destination for a single configured JMS event listener and turns
 * each one into a server event. subscribe() registers this object on the shared session, either as
 * a durable topic subscriber or as a plain consumer. onMessage then copies headers, properties and
 * the typed body into a Properties object and a data map, and may run Groovy code that can refuse
 * the message. It fires a JmsEvent through the producer's notifier and waits on a completion
 * listener before reporting success. The consumer and subscriber fields are set by subscribe, so
 * it must run before any message arrives, and REFUSE mode closes them again from inside onMessage.
 */
package com.tordarel.server.events.jms;

import com.tordarel.server.archivator.JmsEventCompletionListener;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.producers.JmsEventProducerImpl;
import com.tordarel.server.events.types.JmsEvent;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.persistent.JmsEventListener.JmsProcessingMode;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.jms.BytesMessageInputStream;
import com.tordarel.server.utils.jms.StreamMessageInputStream;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import groovy.lang.Binding;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class JmsMessageListener implements MessageListener {

	private Logger log = Logger.getLogger(JmsMessageListener.class);
	
	/**
	 * Message keys placed in the info response returned by subscribe, one for each kind of
	 * subscription it can create.
	 */
	public static final String DURABLE_SUBSCRIBER_CREATED_KEY = "MSG_JMS_DURABLE_SUBSCRIBER_CREATED";
	public static final String CONSUMER_CREATED_KEY = "MSG_JMS_CONSUMER_CREATED";
	
	/**
	 * Configuration key read once in the constructor; the value limits how long onMessage waits
	 * for the event to complete.
	 */
	public static final String CALLBACK_TIMEOUT_PROPERTY = "task.jms.callback.timeout";
	
	protected JmsEventProducerImpl eventProducer;
	
	private Session session;
	private MessageConsumer consumer;
	private TopicSubscriber durableSubscriber;
	private Destination destination;
	private ServerEventCreator eventCreator;
	private JmsEventListener listener;
	
	/**
	 * Passed unchanged to waitForCompletion for every message, so changing the configuration later
	 * does not affect an existing instance.
	 */
	private long callbackTimeout = 0;
	
	public JmsMessageListener(JmsEventProducerImpl eventProducer, Session session, Destination accessPointDestination, JmsEventListener listener, ServerEventCreator eventCreator) {
		super();
		this.session = session;
		this.destination = accessPointDestination;
		this.listener = listener;
		this.eventProducer = eventProducer;
		this.callbackTimeout = eventProducer.getCloverConfiguration().getLongProperty(CALLBACK_TIMEOUT_PROPERTY);
		this.eventCreator = eventCreator;
	}
	
	/**
	 * Returns an info response naming which kind of subscription was created. A durable
	 * subscription on a destination that is not a Topic throws IllegalStateException before
	 * anything is created on the session.
	 */
	public Response<Object> subscribe() throws JMSException {
		Response response = new Response();
		if (listener.isDurableSubscriber()) {
			if (!(destination instanceof Topic)) {
				throw new IllegalStateException("Durable subscriber is applicable only on \"topic\" destination. Destination is:" + destination);
			}
			String durableName = resolveSubscriberName(listener);
			// The last argument is JMS noLocal; false means messages published on this same
			// connection are delivered as well.
			durableSubscriber = session.createDurableSubscriber((Topic) destination, durableName, listener.getMessageSelector(), false);
			durableSubscriber.setMessageListener(this);
			log.debug("JMS topicSubscriber:" + durableSubscriber);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, DURABLE_SUBSCRIBER_CREATED_KEY));
		} else {
			consumer = session.createConsumer(destination, listener.getMessageSelector(), false);
			consumer.setMessageListener(this);
			log.debug("JMS consumer:" + consumer);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, CONSUMER_CREATED_KEY));
		}
		return response;
	}
	
	@Override
	public String toString() {
		return "JmsMessageListener$" + listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMessage(javax.jms.Message msg) {
		Properties messageProperties = new Properties();
		Map<String, Object> dataInputs = new HashMap<>();
		
		//first of all create JMS completion listener for the message
		JmsEventCompletionListener jmsCompletionListener = new JmsEventCompletionListener(session, this, listener, msg);
		try {
			// Extraction errors are logged and swallowed inside, so processing continues with
			// whatever entries were filled before the error.
			extractMessageData(msg, dataInputs, messageProperties);

			String groovyCode = listener.getGroovyCode();

			if (!UnicodeBlanks.isBlank(groovyCode)) {
				// The binding exposes the raw message, the properties and the data map under the
				// names defined in JmsScriptVariables.
				Binding binding = eventProducer.getGroovyHelper().prepareBinding(listener.getOwner());
				binding.setVariable(JmsScriptVariables.MSG_VAR, msg);
				binding.setVariable(JmsScriptVariables.PROPERTIES_VAR, messageProperties);
				binding.setVariable(JmsScriptVariables.DATA_VAR, dataInputs);
				try {
					Object result = eventProducer.getGroovyHelper().execute(groovyCode, binding);
					// Only an explicit Boolean false refuses the message. A null result or any
					// other value lets it through.
					if (Boolean.FALSE.equals(result)) {
                        throw new RuntimeException("JMS message refused by Groovy code " + listener + " " + msg);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					eventCreator.startTaskFailEvent(listener, e);
					return;
				}
			}

			JmsEvent event = new JmsEvent(listener, messageProperties);
			event.setUser(listener.getOwner());
			event.addAdditionalData(dataInputs);
			
			// The completion listener is attached before the event is dispatched, so the wait
			// below can observe its completion.
			event.addListener(jmsCompletionListener);
			
			//if refuse mode is set, close consumers immediately and recover session
			if (listener.getJmsProcessingMode() == JmsProcessingMode.REFUSE) {
				try {
					if (consumer != null) {
						// Once the consumer is closed and the field cleared, this listener
						// receives no further messages until subscribe is called again.
						consumer.close();
						consumer = null;
					}
					if (durableSubscriber != null) {
						durableSubscriber.close();
						durableSubscriber = null;
					}
					//interrupt state is cleared before the session is recovered
					Thread.interrupted();
					session.recover();
				} catch (JMSException e) {
					log.warn("Error", e);
				}
			}
			
			// Stays false when notification throws, so startTaskSuccessEvent is still called but
			// is told the event did not start.
			boolean eventSuccessfullyStarted = false;
			try {
				eventProducer.getServerEventNotificator().notifyListeners(event);
				eventSuccessfullyStarted = true;
			} catch (Throwable t) {
				log.error(t);
				eventCreator.startTaskFailEvent(listener, t);
			}
			// The wait happens even after a failed notification. On timeout only a warning is
			// logged and processing goes on.
			if (!jmsCompletionListener.waitForCompletion(callbackTimeout)) {
				log.warn("Timeout expired when processing JMS message: " + msg);
			}
			
			eventCreator.startTaskSuccessEvent(listener, eventSuccessfullyStarted);

		} catch (Throwable e) {
			eventCreator.startTaskFailEvent(listener, e);
		} finally {
			// clear synchronizer
			jmsCompletionListener.release();
		}

	}

	/**
	 * A configured non-blank name wins. Otherwise the name includes the node id, e.g. node "n1"
	 * and listener id 42 give "subscr_n1_42", so each cluster node uses a different name.
	 */
	private String resolveSubscriberName(JmsEventListener listener) {
		String durableName = listener.getDurableSubscriberName();
		if (!UnicodeBlanks.isBlank(durableName)) {
			return durableName;
		}
		return "subscr_" + eventProducer.getClusterInfoGatherer().getNodeId() + "_" + listener.getId();
	}

	/**
	 * Fills both out-parameters: first the generic header and property entries, then body entries
	 * chosen by message type. A message of any other type gets only the generic entries.
	 */
	private void extractMessageData(javax.jms.Message msg, Map<String, Object> dataInputs, Properties basicProperties) {
		try {
			if (log.isDebugEnabled()) {
				log.debug("Incoming JMS msg: " + msg);
			}
			basicProperties.putAll(extractBasicProperties(msg));
			if (log.isDebugEnabled()) {
				log.debug("Extracted JMS msg basic properties: " + basicProperties);
			}
			dataInputs.putAll(wrapMessage(msg));
			if (log.isDebugEnabled()) {
				log.debug("Extracted JMS msg data: " + dataInputs);
			}
			if (msg instanceof TextMessage) {
				String text = ((TextMessage) msg).getText();
				// A null body becomes "", so a TextMessage always yields the text entries and a
				// stream, which is empty in that case.
				if (text == null) {
					text = "";
				}
				Utils.putPropertyLowerAndUpperCase(basicProperties, "jms_text", text);
				Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_text", text);
				Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_stream", new ByteArrayInputStream(text.getBytes("UTF-8")));
			} else if (msg instanceof MapMessage) {
				// Each map entry with a non-null value is stored as a string under the "jms_map_"
				// prefix; null values are skipped.
				MapMessage mapMsg = (MapMessage) msg;
				for (Enumeration<String> e = mapMsg.getMapNames(); e.hasMoreElements();) {
					String key = e.nextElement();
					Object value = mapMsg.getObject(key);
					if (value != null) {
						Utils.putPropertyLowerAndUpperCase(basicProperties, "jms_map_", key, value.toString());
					}
				}
			} else if (msg instanceof BytesMessage) {
				Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_stream", new BytesMessageInputStream((BytesMessage) msg));
			} else if (msg instanceof ObjectMessage) {
				// String content is exposed as text and as a UTF-8 stream, like a TextMessage. The
				// object itself is stored in every case.
				ObjectMessage obj = (ObjectMessage) msg;
				Serializable content = obj.getObject();
				if (content instanceof String) {
					Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_text", (String)content);
					Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_stream", new ByteArrayInputStream(((String)content).getBytes("UTF-8")));
				}
				Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_object", obj.getObject());
			} else if (msg instanceof StreamMessage) {
				Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_stream", new StreamMessageInputStream((StreamMessage) msg));
			}
			if (log.isDebugEnabled()) {
				log.debug("Extracted JMS typed msg basic properties: " + basicProperties);
			}
			if (log.isDebugEnabled()) {
				log.debug("Extracted JMS typed msg data: " + dataInputs);
			}
		} catch (JMSException e) {
			log.error(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
		}
	}

	
	/**
	 * Puts the raw message into a new map under the "jms_data_msg" key.
	 */
	private Map<String, Object> wrapMessage(javax.jms.Message msg) {
		Map<String, Object> dataInputs = new HashMap<>();
		Utils.putEntryLowerAndUpperCase(dataInputs, "jms_data_msg", msg);
		return dataInputs;
	}

	/**
	 * User properties are stringified under the "jms_prop_" prefix, and null values are skipped.
	 * If getPropertyNames throws, the JMSException escapes, and extractMessageData then adds no
	 * basic properties at all. Each header read is wrapped in runSafely, so one failing getter
	 * loses only its own entry. Null headers are omitted and primitive ones are stringified, e.g.
	 * priority 4 becomes "4".
	 */
	private Properties extractBasicProperties(javax.jms.Message msg) throws JMSException {
		Properties props = new Properties();
		for (Enumeration<String> e = msg.getPropertyNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			Object value = msg.getObjectProperty(name);
			if (value != null) {
				Utils.putPropertyLowerAndUpperCase(props, "jms_prop_", name, "" + value);
			}
		}
		Utils.putPropertyLowerAndUpperCase(props, "jms_msg_class", msg.getClass().getName());
		runSafely(() -> {
			if (msg.getJMSCorrelationID() != null) {
				Utils.putPropertyLowerAndUpperCase(props, "jms_msg_correlationId", msg.getJMSCorrelationID());
			}
		});
		runSafely(() -> {
			if (msg.getJMSDestination() != null) {
				Utils.putPropertyLowerAndUpperCase(props, "jms_msg_destination", msg.getJMSDestination().toString());
			}
		});
		runSafely(() -> {

			if (msg.getJMSMessageID() != null) {
				Utils.putPropertyLowerAndUpperCase(props, "jms_msg_messageId", msg.getJMSMessageID());
			}
		});
		runSafely(() -> {

			if (msg.getJMSReplyTo() != null) {
				Utils.putPropertyLowerAndUpperCase(props, "jms_msg_replyTo", msg.getJMSReplyTo().toString());
			}
		});
		runSafely(() -> {
			if (msg.getJMSType() != null) {
				Utils.putPropertyLowerAndUpperCase(props, "jms_msg_type", msg.getJMSType());
			}
		});
		runSafely(() -> Utils.putPropertyLowerAndUpperCase(props, "jms_msg_deliveryMode", "" + msg.getJMSDeliveryMode()));
		runSafely(() -> Utils.putPropertyLowerAndUpperCase(props, "jms_msg_expiration", "" + msg.getJMSExpiration()));
		runSafely(() -> Utils.putPropertyLowerAndUpperCase(props, "jms_msg_priority", "" + msg.getJMSPriority()));
		runSafely(() -> Utils.putPropertyLowerAndUpperCase(props, "jms_msg_redelivered", "" + msg.getJMSRedelivered()));
		runSafely(() -> Utils.putPropertyLowerAndUpperCase(props, "jms_msg_timestamp", "" + msg.getJMSTimestamp()));
		return props;
	}
	
	/**
	 * Catches Exception, which includes the RuntimeException that ThrowingRunnable.run wraps
	 * around a checked exception. The failure is logged at debug level only.
	 */
	private void runSafely(ThrowingRunnable runnable) {
		try {
			runnable.run();
		} catch (Exception e) {
			log.debug("Part of message extraction failed, this means that message can be processed but some of the message properties missing.", e);
		}
	}

	/**
	 * Lets lambdas call JMS getters that throw checked exceptions. Lambdas implement runThrows,
	 * and run rethrows any Exception wrapped in a RuntimeException.
	 */
	@FunctionalInterface
	public interface ThrowingRunnable extends Runnable {
		
		@Override
		default void run() throws RuntimeException {
			try {
				runThrows();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void runThrows() throws Exception;
	}
}
