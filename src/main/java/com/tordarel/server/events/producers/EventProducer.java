/*
 * Contract for a producer tied to one listener that is both an AbstractEventListener and
 * node-dependent; init receives that listener, and init and destroy both answer with a Response.
 */
package com.tordarel.server.events.producers;

import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.worker.commons.facade.api.Response;

public interface EventProducer<T extends AbstractEventListener & AbstractEventListener.NodeDependentEventListener> {
	
	T getEventListener();
	
	Response<Object> destroy();
	
	Response<Object> init(T t);

}
