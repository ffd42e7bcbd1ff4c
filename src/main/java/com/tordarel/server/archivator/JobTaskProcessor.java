/*
 * Handles job tasks exactly as graph tasks, including the sandbox/job suspension check and
 * parameter selection.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.TaskExecute;
import com.tordarel.server.persistent.TaskLog;

/**
 * Delegates processing to {@link GraphTaskProcessor}.
 */
public class JobTaskProcessor extends GraphTaskProcessor {
	
	@Override
	public void doProcess(IServerEvent event, TaskExecute task, TaskLog taskLog) throws Exception {
		super.doProcess(event, task, taskLog);
	}
}
