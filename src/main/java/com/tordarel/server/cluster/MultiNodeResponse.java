/*
 * Flattens a response whose bean maps string keys to per-entry responses: collectMessages joins
 * the outer messages with every entry's messages, and collectBeans gathers each entry's non-null
 * bean.
 */
package com.tordarel.server.cluster;

import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiNodeResponse<T> {

	private final Response<Map<String, Response<T>>> response;

	public MultiNodeResponse(Response<Map<String, Response<T>>> response) {
		this.response = response;
	}
	
	public List<Message> collectMessages() {
		List<Message> messages = new ArrayList<>();
		response.getMessages().stream().forEach(messages::add);
		// A null outer bean leaves only the outer messages, so the result is never null.
		if (response.getBean() != null) {
			for (Response<T> nodeResponse: response.getBean().values()) {
				messages.addAll(nodeResponse.getMessages());
			}
		}
		return messages;
	}
	
	public List<T> collectBeans() {
		List<T> beans = new ArrayList<>();
		if (response.getBean() != null) {
			for (Response<T> nodeResponse: response.getBean().values()) {
				// Entries with a null bean are skipped, so the list can be shorter than the map.
				if (nodeResponse.getBean() != null)
					beans.add(nodeResponse.getBean());
			}
		}
		return beans;
	}
}
