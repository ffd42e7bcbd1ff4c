/*
 * Collects server events about the child runs of one parent job and lets callers look them up by
 * child run id. ParentRunIdFilter admits only job events, possibly wrapped in a cluster event,
 * whose parent run id equals the parent job's run id. notifyListener checks this again, passes
 * each such event's run record and type to the job, stores the event in a list for its child run
 * and wakes threads waiting on this listener. findMatchingEvent then returns the first stored
 * event of a wanted type.
 */
package com.tordarel.server.childevents;

import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.job.AbstractParentRuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.util.LogUtils;

public class ChildGraphEventListener implements ServerEventListener {

	public static class ParentRunIdFilter implements NotificationFilter {
		private final long parentRunId;

		public ParentRunIdFilter(long parentRunId) {
			this.parentRunId = parentRunId;
		}

		@Override
		public boolean canNotify(IServerEvent event) {
			// Cluster events are unwrapped so that the parent run id of the job event inside is
			// the one checked.
			if (event instanceof JobClusterEvent) {
				event = ((JobClusterEvent)event).getEvent();
			}
			if (event instanceof JobServerEvent) {
				Long relatedRunId = ((JobServerEvent)event).getParentRunId();
				// A null parent run id means the event has no parent. The Long is unboxed, so
				// values are compared, not references.
				return relatedRunId != null && relatedRunId == parentRunId;
			}
			return false;
		}

	}

	private static Logger log = Logger.getLogger(ChildGraphEventListener.class);

	private AbstractParentRuntimeEnvironment job;
	/**
	 * Maps each child run id to its events in arrival order; the map itself is used only under
	 * this listener's lock.
	 */
	private Map<Long, List<JobServerEvent>> childEvents;
	private NotificationFilter notificationFilter;

	public ChildGraphEventListener(AbstractParentRuntimeEnvironment job) {
		this.job = job;
		this.notificationFilter = new ParentRunIdFilter(job.getRunRecord().getId());
		this.childEvents = new HashMap<Long, List<JobServerEvent>>();
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return notificationFilter;
	}

	@Override
	public synchronized void notifyListener(IServerEvent serverEvent) {
		try {
			// The run id goes into the log context for messages written here, and the finally
			// block removes it even if updateChildRun throws.
			LogUtils.putRunId(job.getRunRecord().getId());

			if (log.isDebugEnabled()) {
				log.debug("Child graph event: " + serverEvent);
			}

			if (serverEvent instanceof JobClusterEvent) {
				serverEvent = ((JobClusterEvent)serverEvent).getEvent();
			}

			if (serverEvent instanceof JobServerEvent) {
				JobServerEvent event = (JobServerEvent) serverEvent;
				
				Long relatedRunId = event.getParentRunId();

				if (relatedRunId != null && relatedRunId == job.getRunRecord().getId()) {
					log.debug("Registering child graph event:" + event);

					job.updateChildRun(event.getRunRecord(), event.getType());
					long runId = event.getRunId();
					
					List<JobServerEvent> events = childEvents.get(runId);
					if (events == null) {
						// Each list is synchronized, and findMatchingEvent also locks it while
						// walking through it.
						events = Collections.synchronizedList(new ArrayList<JobServerEvent>());
						childEvents.put(runId, events);
					}
					events.add(event);
					//wake up threads waiting on this listener for child events
					notifyAll();
				}
			}
		} finally {
			LogUtils.removeRunId();
		}
	}

	/**
	 * Returns the earliest event recorded for the child run whose type is in matchingTypes, or
	 * null. The map is read here under the listener lock, because notifyListener may be
	 * changing it.
	 */
	public synchronized JobServerEvent findMatchingEvent(long runId, List<TrackingEvent> matchingTypes) {
		List<JobServerEvent> childEvent = childEvents.get(runId);
		if (childEvent == null || childEvent.size() == 0)
			return null;
		
		synchronized (childEvent) {
			Iterator<JobServerEvent> iterator = childEvent.iterator();
			while (iterator.hasNext()) {
				JobServerEvent jse = iterator.next();
				// Types whose names give no TrackingEvent yield null and are skipped.
				TrackingEvent childEventType = TrackingEvent.fromNotificationTypeSafely(jse.getType().name());
				if (childEventType != null && matchingTypes.contains(childEventType))
					return jse;
			}
		}
		return null;
	}
}
