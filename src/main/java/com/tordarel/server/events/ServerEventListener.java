package com.tordarel.server.events;

import com.tordarel.server.facade.api.misc.IServerEvent;

/**
 * Receiver of server events dispatched by {@link ServerEventNotificator}. A listener is registered
 * for one or more event classes and may narrow the events it gets with a filter.
 */
public interface ServerEventListener {

	/**
	 * Called for every event of a registered class that passes the listener's filter.
	 */
	void notifyListener(IServerEvent event);

	/**
	 * @return filter applied before the listener is notified, or {@code null} to receive every
	 *         event of the registered classes
	 */
	NotificationFilter getNotificationFilter();

}
