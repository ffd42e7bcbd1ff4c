/*
 * Supplies a new, empty TaskLog for an event.
 */
package com.tordarel.server.events.listener;

import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.TaskLog;

public class TaskLogFactory {

	public static TaskLog create(IServerEvent event) {
		return new TaskLog();
	}
}
