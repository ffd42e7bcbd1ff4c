package com.tordarel.server.events;

import com.tordarel.server.facade.api.misc.IServerEvent;

/**
 * Decides whether a {@link ServerEventListener} is notified about an event.
 */
public interface NotificationFilter {

	/**
	 * @return {@code true} when the listener owning this filter should receive the event
	 */
	boolean canNotify(IServerEvent event);

}
