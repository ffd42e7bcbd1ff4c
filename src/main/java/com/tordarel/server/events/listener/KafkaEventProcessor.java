/*
 * Handles only KafkaEvent instances and ignores every other event. Each Kafka event goes into the
 * shared listener pipeline under the Kafka events license module, using the listener that the
 * event itself carries.
 */
package com.tordarel.server.events.listener;

import com.tordarel.server.events.types.KafkaEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.security.LicenseModules;

import org.apache.log4j.Logger;

/**
 * Processes events from Kafka.
 * 
 *
 */
public class KafkaEventProcessor  extends ListenerEventProcessor {

    public static final String BEAN_NAME = "kafkaEventProcessor";

    private static final Logger log = Logger.getLogger(KafkaEventProcessor.class);
	
	@Override
	public void notifyListener(final IServerEvent event) {
        if (event instanceof KafkaEvent) {
        	processKafkaEvent((KafkaEvent) event);
        }
	}
	
	private void processKafkaEvent(final KafkaEvent kafkaEvent) {
    	if (log.isDebugEnabled()) {
    		log.debug("processing server event:" + kafkaEvent);
    	}
    	// Exceptions are logged rather than propagated, so a failing listener does not reach
    	// whoever raised the event.
    	try {
			processListenerEvent(LicenseModules.kafkaEventsListener, kafkaEvent, kafkaEvent.getKafkaEventListener());
        } catch (Exception e){
        	log.error("error processing schedule " + kafkaEvent.getKafkaEventListener(), e);
        }
    }

}
