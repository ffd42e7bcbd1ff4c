/*
 * Timer task that, when it fires, raises the event graph timeout event for one running job.
 * TimeoutTriggerScheduler schedules one instance per job listener. When run fires, it starts the
 * event only if the job has a graph execution command whose fireEvents() is true, and it passes
 * along the listener's timeout in seconds.
 */
package com.tordarel.server.authority;

import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Starts the event graph timeout event when the timer expires.
 */
public class EventGraphTimeoutTask extends TimerTask {

	Logger log = Logger.getLogger(EventGraphTimeoutTask.class);
	private ServerEventCreator eventCreator;
	private TransformationJob runContext;
	private int timeout;
	
	public EventGraphTimeoutTask(ServerEventCreator eventCreator, TransformationJob runContext, int timeout) {
		this.eventCreator = eventCreator;
		this.runContext = runContext;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		GraphExecutionCommand graphExecutionCommand = runContext.getGraphExecutionCommand();
		if (graphExecutionCommand != null && graphExecutionCommand.fireEvents()) {
			eventCreator.startEventGraphTimeout(runContext, timeout);
			log.debug("Timer triggered " + runContext.getRunRecord().getId());
		}
	}
}
