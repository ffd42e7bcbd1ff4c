/*
 * Collects the outcome of processing one event: a response per node keyed by node id, one primary
 * response, and an optional pending callback. A LinkedHashMap keeps the results in the order they
 * were added. Adding a result again under the same node id replaces the earlier one.
 */
package com.tordarel.server.events.listener;

import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.archivator.TaskCallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventProcessingContext {
	private final IServerEvent event;
	
	private final Map<String, Response<TaskLog>> results = new LinkedHashMap<>(1);
	
	private Response<TaskLog> primaryResult;
	
	private TaskCallback pendingCallback;
	
    public EventProcessingContext(IServerEvent event) {
	    this.event = event;
    }
    
	public IServerEvent getEvent() {
		return event;
	}
	
	public Map<String, Response<TaskLog>> getResults() {
		// Callers get a read-only view, so addResult is the only way to change the map.
		return Collections.unmodifiableMap(results);
	}
	
	public void addResult(String nodeId, Response<TaskLog> result) {
		results.put(nodeId, result);		
	}

	public Response<TaskLog> getPrimaryResult() {
    	return primaryResult;
    }
	
	public void setPrimaryResult(Response<TaskLog> result) {
    	this.primaryResult = result;
    }
	
	public TaskCallback getPendingCallback() {
    	return pendingCallback;
    }
	
	public void setPendingCallback(TaskCallback pendingCallback) {
    	this.pendingCallback = pendingCallback;
    }

}
