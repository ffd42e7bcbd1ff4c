package com.tordarel.server.events;

/**
 * Base of event listeners configured as beans: the notification filter is a bean property, and a
 * listener without one receives every event of the classes it is registered for.
 */
public abstract class AbstractServerEventListener implements ServerEventListener {

	private NotificationFilter notificationFilter;

	@Override
	public NotificationFilter getNotificationFilter() {
		return notificationFilter;
	}

	/**
	 * A null filter is stored as is, and per the class comment such a listener then gets every
	 * event.
	 */
	public void setNotificationFilter(NotificationFilter notificationFilter) {
		this.notificationFilter = notificationFilter;
	}

}
