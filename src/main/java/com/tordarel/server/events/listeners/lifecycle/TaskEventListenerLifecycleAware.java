/*
 * Handles task event listeners with the generic lifecycle. It also resets the task event listener
 * cache whenever the listener cache is reset, and clears the task event processor's counter for a
 * listener after it is updated or deleted.
 */
package com.tordarel.server.events.listeners.lifecycle;

import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.worker.commons.facade.api.Response;

public class TaskEventListenerLifecycleAware extends GenericEventListenerLifecycleAware<TaskEventListener> {

	@Override
	protected void resetListenersCache(boolean force) {
		// we need to reset both caches for different entity types
		super.resetListenersCache(force);
		cache.resetTaskEventListenersCache(true);
	}
	
	@Override
	public Response<Object> updated(final TaskEventListener listener) {
		// The counter is reset after the parent update, whatever the update's response.
		final Response<Object> response = super.updated(listener);
		taskEventProcessor.resetEventCounter(listener.getLongId());
		return response;
	}
	
	@Override
	public Response<Object> deleted(final TaskEventListener listener) {
		final Response<Object> response = super.deleted(listener);
		taskEventProcessor.resetEventCounter(listener.getLongId());
		return response;
	}

}
