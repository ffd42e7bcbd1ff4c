/*
 * Schedules and cancels the per-run timers that trigger event graph timeout events.
 * addJobTimeoutTriggers gives the job a single Timer and schedules one EventGraphTimeoutTask per
 * listener. cancelAllTimeoutJobs later cancels that Timer, which discards every task still
 * pending. Failures in either step are logged and rethrown as CloverServerException.
 */
package com.tordarel.server.authority;

import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.AbstractJobEventListener;

import java.util.Date;
import java.util.List;
import java.util.Timer;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class TimeoutTriggerScheduler {
	
	private static Logger log = Logger.getLogger(TimeoutTriggerScheduler.class);
	private static String timerNamePrefix = "GRAPH_TIMEOUT_TRIGGER_";
	private ServerEventCreator eventCreator;

	@Resource
	public void setServerEventCreator(ServerEventCreator eventCreator) {
		this.eventCreator = eventCreator;
	}

	/**
	 * Cancels the timeout timer of the given job, if it has one.
	 */
	public void cancelAllTimeoutJobs(TransformationJob job) {
		try {
			if (job.getTimer() != null) {
				job.getTimer().cancel();
				log.debug("Timer cancelled " + job.getRunRecord().getId());
			}
		} catch (Exception e) {
			log.error("cannot remove timeout trigger", e);
			throw new CloverServerException(e.getMessage(), e);
		}
	}
	
	public void addJobTimeoutTriggers(TransformationJob job, List<AbstractJobEventListener> listeners, long runtimeOffset) {
		// Create one timer and schedule a timeout task for each listener
		try {
			long runId = job.getRunRecord().getId();
			String timerName = timerNamePrefix + runId;
			// Timer thread named after the run id; the false argument makes it a non-daemon
			// thread.
			Timer triggerTimer = new Timer(timerName, false);
			job.setTimer(triggerTimer);
			for (AbstractJobEventListener listener : listeners) {
				int timeout = listener.getTimeout();
				// runtimeOffset is taken as epoch milliseconds and timeout as seconds, widened by
				// 1000L to avoid int overflow: an offset of 1,000,000 with a timeout of 30 fires
				// at 1,030,000.
				Date date = new Date(runtimeOffset + timeout * 1000L);
				
				triggerTimer.schedule(new EventGraphTimeoutTask(eventCreator, job, timeout), date);
				log.info("Timer initialized for runId: " + runId + ", listener: " + listener.getId());
			}
		} catch (Exception e) {
			log.error("cannot create timeout trigger", e);
			throw new CloverServerException(e.getMessage(), e);
		}
	}
}
