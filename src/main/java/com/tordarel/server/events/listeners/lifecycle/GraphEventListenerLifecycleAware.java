/*
 * Lifecycle handling for graph event listeners, which adds the graph cache reset and the event
 * type check.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

public class GraphEventListenerLifecycleAware extends GenericEventListenerLifecycleAware<GraphEventListener> {
	
	@Override
	protected void resetListenersCache(boolean distributed) {
		super.resetListenersCache(distributed);
		// The graph listener cache is reset with true after the shared local reset.
		cache.resetGraphEventListenersCache(true);
	}
	
	@Override
	public Response<Object> validateAttributes(GraphEventListener item) {
		Response<Object> response = super.validateAttributes(item);
		
		// graph event-specific attributes
		
		if (item.getGraphEventType() == null) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, JOB_EVENT_TYPE_MISSING_KEY));
		}
		
		return response;
	}
	
}
