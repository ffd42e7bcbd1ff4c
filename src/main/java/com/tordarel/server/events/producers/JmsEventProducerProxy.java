/*
 * Stands in for a lazily created JmsEventProducerImpl, built from the Spring context handed over
 * by setApplicationContext. init forwards to the delegate and turns its Response into a server
 * start event: a fail event with the first exception, or the first error message when there is
 * none, and a success event otherwise. destroy and getEventListener only forward.
 */
package com.tordarel.server.events.producers;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.Msg;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.worker.commons.facade.api.Response;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Proxy around JmsEventProducerImpl 
 *
 */
public class JmsEventProducerProxy extends EventProducerBase implements EventProducer<JmsEventListener>, ApplicationContextAware {

	public static final String PROXY_BEAN_NAME = "jmsEventProducerProxy";
	public static final String IMPL_BEAN_NAME = "jmsEventProducerImpl";
	
	public static final String HEADER_TIMESTAMP = "jms_msg_timestamp";
	public static final String HEADER_REDELIVERED = "jms_msg_redelivered";
	public static final String HEADER_PRIORITY = "jms_msg_priority";
	public static final String HEADER_EXPIRATION = "jms_msg_expiration";
	public static final String HEADER_DELIVERY_MODE = "jms_msg_deliveryMode";
	public static final String HEADER_TYPE = "jms_msg_type";
	public static final String HEADER_REPLY_TO = "jms_msg_replyTo";
	public static final String HEADER_MESSAGE_ID = "jms_msg_messageId";
	public static final String HEADER_DESTINATION = "jms_msg_destination";
	public static final String HEADER_CORRELATION_ID = "jms_msg_correlationId";
	public static final String HEADER_CLASS = "jms_msg_class";
	
	public static final String DATA_MSG = "jms_data_msg";
	public static final String DATA_OBJECT = "jms_data_object";
	public static final String DATA_STREAM = "jms_data_stream";
	public static final String DATA_TEXT = "jms_data_text";
	public static final String TEXT = "jms_text";
	
	public static final String PROP_PREFIX = "jms_prop_";
	
	EventProducer<JmsEventListener> delegate;
	private ApplicationContext applicationContext;
    
	JmsEventProducerProxy() {
	}

	@Override
	public String toString() {
		return "JmsEventProducerProxy$" + delegate;
	}

	/**
	 * Needs setApplicationContext to have run, since the impl constructor calls getBean on the
	 * context; calling destroy or getEventListener first also creates the delegate, whose listener
	 * is then null.
	 */
	private EventProducer<JmsEventListener> getDelegate() {
		if (this.delegate == null) {
			delegate = new JmsEventProducerImpl(this.applicationContext);
		}
		return this.delegate;
	}

	/**
	 * Initializes the delegate and reports the result as a start event.
	 */
	@Override
	public Response<Object> init(JmsEventListener eventListener) {
		try {
			Response<Object> resp = this.getDelegate().init(eventListener);
			if (!resp.isOk()) {
				// The fail event prefers the first exception in the response and falls back to the
				// first error message text.
				Throwable ex = Msg.getFirstException(resp);
				if (ex != null) {
					serverEventCreator.startTaskFailEvent(eventListener, ex);
				} else {
					String msg = Msg.getFirstErrorMessage(resp);
					serverEventCreator.startTaskFailEvent(eventListener, msg);
				}
			} else {
				serverEventCreator.startTaskSuccessEvent(eventListener, false);	
			}
			return resp;
		} catch (Throwable t) {
			ExceptionUtils.handleThreadDeath(t);
			serverEventCreator.startTaskFailEvent(eventListener, t);
			throw new CloverServerException(t);
		}
	}

	@Override
	public Response<Object> destroy() {
		return getDelegate().destroy();
	}

	@Override
	public JmsEventListener getEventListener() {
		return getDelegate().getEventListener();
	}

	/**
	 * Spring calls this on ApplicationContextAware beans; the stored context is what getDelegate
	 * passes to the impl.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;		
	}

}
