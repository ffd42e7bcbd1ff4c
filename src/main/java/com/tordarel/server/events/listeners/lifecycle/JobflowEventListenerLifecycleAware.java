/*
 * Lifecycle handling for jobflow event listeners, which adds the jobflow cache reset and the event
 * type check.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

public class JobflowEventListenerLifecycleAware extends GenericEventListenerLifecycleAware<JobflowEventListener> {
	
	@Override
	protected void resetListenersCache(boolean distributed) {
		super.resetListenersCache(distributed);
		// The jobflow listener cache is reset with true after the shared local reset.
		cache.resetJobflowEventListenersCache(true);
	}
	
	@Override
	public Response<Object> validateAttributes(JobflowEventListener item) {
		Response<Object> response = super.validateAttributes(item);
		
		// job event-specific attributes
		
		if (item.getJobflowEventType() == null) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, JOB_EVENT_TYPE_MISSING_KEY));
		}
		
		return response;
	}
	
}
