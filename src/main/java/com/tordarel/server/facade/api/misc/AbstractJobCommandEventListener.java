package com.tordarel.server.facade.api.misc;

import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.JobServerEvent;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetel.util.LogUtils;

/**
 * Matches events to one job run by command ID, or by run ID when the event carries no command, and
 * lets other threads wait until a final event arrives.
 */
public abstract class AbstractJobCommandEventListener implements ServerEventListener {
	private static Logger log = Logger.getLogger(AbstractJobCommandEventListener.class);
	private NotificationFilter notificationFilter = new JobNofiticationFilter();

	protected Long runId;
	protected String jobCommandId;

	protected final Object readyToReleaseMonitor = new Object();
	protected volatile boolean readyToRelease;
	
	public void setRunId(long runId) {
		this.runId = runId;
	}

	public void setJobCommandId(String jobCommandId) {
		this.jobCommandId = jobCommandId;
	}

	public class JobNofiticationFilter implements NotificationFilter {
		@Override
		public boolean canNotify(IServerEvent event) {
			JobServerEvent jobEvent = getJobEvent(event);

			if (jobEvent != null) {
				// we should notify (and process) event if it has same run id, when we don't know job command ID at all
				if (jobEvent.getJobExecutionCommand() == null) {
					// runId is a Long and the event ID is unboxed, so this compares values; a null
					// runId would throw here without the null check.
					if (runId != null && runId == jobEvent.getRunId()) {
						return true;
					}
				} else {	// we should notify (and process) event if it has same job command ID
					// jobCommandId must be set before any event carrying a command arrives,
					// otherwise this throws NullPointerException.
					if (jobCommandId.equals(jobEvent.getJobExecutionCommand().getCommandId())) {
						return true;
					}
				}
			}

			return false;
		}
	}
	
	@Override
	public NotificationFilter getNotificationFilter() {
		return notificationFilter;
	}
	
	@Override
	public synchronized void notifyListener(IServerEvent event) {
		try {
			// Tags log lines with the run ID; removed in the finally block so the thread does not
			// keep a stale ID.
			if (runId != null) {
				LogUtils.putRunId(runId);
			}
			if (log.isDebugEnabled()) {
				log.debug("Job event: " + event);
			}
	
			JobServerEvent jobEvent = getJobEvent(event);
	
			// check for event with same job command ID, or same run ID when the event has no job command
			if (jobEvent != null && notificationFilter.canNotify(event)) {
				// here we have job event (either in event itself or in event wrapped by cluster event) matching this job run, so we process it
				if (log.isDebugEnabled()) {
					log.debug("Processing job event: " + event);
				}
				// jobEvent is used, not 'event' - it can be post-cluster wrapped event
				try {
					// Runs the subclass handler with the unwrapped event, not the cluster wrapper.
					processJobEvent(jobEvent);
				} finally {
					// Release is signalled in finally, so a failing handler still wakes waiters
					// once a final event arrives.
					if (jobEvent.getType().getGenericJobEventType().isFinalEvent()) {
						synchronized (readyToReleaseMonitor) {
							readyToRelease = true;
							readyToReleaseMonitor.notifyAll();
						}
					}
					// Wakes threads waiting on this listener's own monitor, which is held because
					// the method is synchronized.
					notifyAll();
				}
			}
		} finally {
			LogUtils.removeRunId();
		}
	}
	
	protected abstract void processJobEvent(JobServerEvent jobEvent);
	
	/**
	 * Returns null for events that are neither a job event nor a job cluster event.
	 */
	protected JobServerEvent getJobEvent(IServerEvent event) {
		JobServerEvent jobEvent = null;
		if (event instanceof JobClusterEvent) {
			// unwrap job event from job cluster event
			jobEvent = ((JobClusterEvent) event).getEvent();
		} else if (event instanceof JobServerEvent) {
			jobEvent = (JobServerEvent) event;
		}
		return jobEvent;
	}

	public boolean isReadyToRelease() {
		return readyToRelease;
	}
	
	/**
	 * Waits in 500 ms slices until a final event is seen or the budget is used up; returns
	 * silently on timeout, so callers check isReadyToRelease. Example: a 1200 ms timeout allows up
	 * to three waits (1200, 700, 200), about 1500 ms in all, and a timeout of 0 or less does not
	 * wait.
	 */
	public void awaitReadyToRelease(long timeout, TimeUnit unit) throws InterruptedException {
		final long toMillis = unit.toMillis(timeout);
		final long pollMillis = 500;

		long milliseconds = toMillis;
		synchronized (readyToReleaseMonitor) {
			while (! readyToRelease && milliseconds > 0) {
				milliseconds = milliseconds - pollMillis;
				readyToReleaseMonitor.wait(pollMillis);
			}
		}
	}
}
