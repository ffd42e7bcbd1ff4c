/*
 * Builds the reference to a listener's reset-status action: the ListenerResource for the given id
 * plus the "/reset-status" segment. ListenerService returns its URL as the trigger link.
 */
package com.tordarel.server.api.rest.v1.listeners;

import com.tordarel.server.api.common.rest.ResourceReference;

public class ListenerResetStatusLink extends ResourceReference {

	private static final long serialVersionUID = 1L;

	public static final String RESET_STATUS_PATH = "/reset-status";
	
	public ListenerResetStatusLink(long listenerId) {
		super(new ListenerResource(listenerId), RESET_STATUS_PATH);
	}
	
}
