package com.tordarel.server.worker.commons.api;

import javax.management.Notification;

/**
 * Notifications sent through this API go to the master and JMX listeners but not to the
 * worker-owned Dock.
 */
public interface JmxProxyApi {

	/**
	 * Sends CloverNotificaton to master and all the listeners registered to JMX.
	 * It is NOT received by Dock, which is worker-owned!
	 * 
	 * @param notification
	 */
	public void sendCloverJmxNotification(Notification notification);

	/**
	 * Sends DebugNotificaton to master and all the listeners registered to JMX set up on debug cluster.
	 * It is NOT received by Dock, which is worker-owned!
	 * @param notification
	 */
	public void sendDebugJmxNotification(Notification notification);

}
