/*
 * Collapses repeated listener failures into one persisted task log record per listener, so a
 * listener that keeps failing the same way updates one record instead of adding a new one each
 * time. Events arrive through notifyListener, and only ListenerTaskEvent instances from file, JMS,
 * Groovy or Kafka listeners reach processEvent. For each listener id the map holds the last error
 * and the task log saved for it. A success clears the entry, a different error replaces it with a
 * fresh record, and an equal error only moves the record's finished time forward. A per-id token
 * lock serializes work on one listener, and removeObsoleteListeners drops entries for listeners no
 * longer in the cache.
 */
package com.tordarel.server.events;

import com.tordarel.commons.utils.TokenLock;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.types.ListenerEventUtils;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLogEvent;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.utils.DateUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.ExceptionUtils;

/**
 * Aggregates kinds of ListenerTaskEvent and prevents log spamming.
 * This implementation is thread-safe
 * 
 */
public class ListenerEventAggregator implements ServerEventListener {

	private static Logger log = Logger.getLogger(ListenerEventAggregator.class);
	/**
	 * Only events from listeners of these source types are aggregated; processEvent returns at
	 * once for any other type.
	 */
	public static final Collection<EventSourceType> notifiableSourceTypes = Collections.unmodifiableSet(EnumSet.of(
			EventSourceType.file, EventSourceType.jms, EventSourceType.groovy, EventSourceType.kafka));

	private ClusterInfoGatherer clusterInfoGatherer;

	private PersistenceService persistenceService;

	private HealthMonitor healthMonitor;

	/**
	 * Keyed by listener long id; an entry exists only while that listener's latest event was an
	 * error whose task log was persisted.
	 */
	private final Map<Long, LastEventTaskLog> lastEventLogs = new ConcurrentHashMap<Long, LastEventTaskLog>();
	/**
	 * Per-listener-id lock taken by processEvent and removeLastEvent, so updates for one listener
	 * are serialized while different listeners proceed in parallel.
	 */
	private final TokenLock<Long> listenerLocks = new TokenLock<Long>();

	/**
	 * Used by removeObsoleteListeners to learn which listeners still exist.
	 */
	protected Cache cache;

	/**
	 * Pairs the last error seen for a listener with the task log record that represents it, so a
	 * repeat can be recognized and its record updated.
	 */
	static class LastEventTaskLog {
		private final TaskLog taskLog;
		private final ListenerTaskEvent event;

		public LastEventTaskLog(TaskLog log, ListenerTaskEvent event) {
			this.taskLog = log;
			this.event = event;
		}

		/**
		 * Two errors are equal when error messages match, exception messages match, source types
		 * match, and the stored task log was written by the given node run; for example the same
		 * "connection refused" error after a node restart has a new node run id, so it starts a
		 * new record.
		 */
		public boolean isEqualEvent(ListenerTaskEvent event, Long nodeRunId) {
			return matchesErrorMessage(event) && matchesSourceType(event.getEventSource().getEventSourceType())
					&& matchesNodeRunId(nodeRunId);
		}

		private boolean matchesErrorMessage(ListenerTaskEvent event) {
			return Objects.equals(this.event.getErrorMessage(), event.getErrorMessage())
					&& matchesException(event.getException());
		}

		/**
		 * Compares only exception messages, not types or stack traces; both null counts as a
		 * match, exactly one null as a mismatch.
		 */
		private boolean matchesException(Throwable e) {
			if (e != null && this.event.getException() != null) {
				return Objects.equals(e.getMessage(), this.event.getException().getMessage());
			} else if (e == null && this.event.getException() == null) {
				return true;
			}
			return false;
		}

		private boolean matchesSourceType(EventSourceType type) {
			return type.equals(this.event.getEventSource().getEventSourceType());
		}

		private boolean matchesNodeRunId(Long nodeRunId) {
			return Objects.equals(this.getTaskLog().getNodeRunId(), nodeRunId);
		}

		public TaskLog getTaskLog() {
			return taskLog;
		}

		public ListenerTaskEvent getEvent() {
			return event;
		}
	}

	/**
	 * Store all erroneous events and later update the taskLog
	 * 
	 * @param newEvent
	 */
	private void processEvent(ListenerTaskEvent newEvent) {
		AbstractEventListener eventSource = newEvent.getEventSource();
		if (!notifiableSourceTypes.contains(eventSource.getEventSourceType())) {
			return;
		}
		// The lock is taken before the map is read so the read, compare and replace below happen
		// as one step for this listener.
		Long listenerId = eventSource.getLongId();
		try {
			this.listenerLocks.lock(listenerId);

			LastEventTaskLog lastEvent = lastEventLogs.get(eventSource.getLongId());

			if (lastEvent == null) {
				if (newEvent.isError()) {
					// set current event as last event
					storeLastEvent(newEvent, eventSource);
				}
			} else {
				// A success after an error ends the run of failures; the next error will create a
				// new task log.
				if (!newEvent.isError()) {
					// remove it from buffer, it was rectified
					lastEventLogs.remove(listenerId);
				} else {
					// A different error closes out the current record and starts a new one, so
					// each distinct failure keeps its own task log.
					if (!lastEvent.isEqualEvent(newEvent, this.clusterInfoGatherer.getNodeRun().getId())) {
						lastEventLogs.remove(listenerId);
						storeLastEvent(newEvent, eventSource);
					} else {
						// For a repeated error the existing record is kept and only its finished
						// time is advanced to now; the entry is then replaced with the persisted
						// record and the newest event.
						TaskLog taskLog = lastEvent.getTaskLog();
						TaskLogEvent taskLogEvent = new TaskLogEvent();
						taskLogEvent.setEventTime(DateUtils.getCurrentTime());

						taskLog.setFinished(taskLogEvent.getEventTime());
						try {
							TaskLog taskLogRec = persistenceService.createOrUpdateTaskLogWithEvent(taskLog, taskLogEvent);
							lastEventLogs.put(listenerId, new LastEventTaskLog(taskLogRec, newEvent));
						} catch (Exception e) {
							// If the update fails the old entry stays, so the next equal error
							// retries the update on the same record.
							log.warn("Could not update task log entry", e);
						}
					}
				}
			}

			// The health monitor is told on every error, including repeats that only updated an
			// existing record.
			if (newEvent.isError()) {
				// notify healthMonitor that there is a new record in taskLog
				healthMonitor.notifyLocalRecord();
			}
		} catch (InterruptedException e) {
			log.warn("Interrupted while waiting on lock", e);
			// Interruption is logged and rethrown as CloverServerException; any other failure is
			// only logged and not propagated to the caller.
			throw new CloverServerException(e);
		} catch (Exception e) {
			log.warn("Error proccessing Listener notification", e);
		} finally {
			this.listenerLocks.unlock(listenerId);
		}
	}

	/**
	 * Stores nothing when the task log could not be persisted, so no entry exists and the next
	 * error for this listener is treated as a first error.
	 */
	private void storeLastEvent(ListenerTaskEvent newEvent, AbstractEventListener eventSource) {
		TaskLog newTaskLog = createTaskLog(newEvent, eventSource);
		if (newTaskLog != null) {
			lastEventLogs.put(eventSource.getLongId(), new LastEventTaskLog(newTaskLog, newEvent));
		}
	}

	/**
	 * Builds an ERROR task log for the event and persists it together with one task log event;
	 * returns the saved record, or null if building or saving threw.
	 */
	private TaskLog createTaskLog(ListenerTaskEvent event, AbstractEventListener argEventSource) {
		try {
			Date now = DateUtils.getCurrentTime();

			TaskLog taskLog = new TaskLog();
			taskLog.setNodeRunId(clusterInfoGatherer.getNodeRun().getId());
			taskLog.setTaskId(argEventSource.getTask().getId());
			taskLog.setTaskType(argEventSource.getTask().getTaskType());
			// Started comes from the event date when set, otherwise now; finished is always now.
			if (event.getDate() != null) {
				taskLog.setStarted(event.getDate());
			} else {
				taskLog.setStarted(now);
			}
			taskLog.setNodeId(clusterInfoGatherer.getNodeId());
			taskLog.setUserId(argEventSource.getOwnerId());
			taskLog.setEventSourceDescription(ListenerEventUtils.createEventSourceDescription(
					argEventSource.getEventSourceDescription(), argEventSource));
			taskLog.setStatus(TaskLog.Status.ERROR);

			// The explicit error message wins over the exception message as the result; with
			// neither, no result is set.
			String message = event.getErrorMessage();
			if (message != null) {
				taskLog.setResult(message);
			} else if (event.getException() != null) {
				taskLog.setResult(ExceptionUtils.getMessage(event.getException()));
			}
			taskLog.setResultDescription(Utils.stackTraceToString(event.getException()));
			taskLog.setFinished(now);

			TaskLogEvent taskLogEvent = new TaskLogEvent();
			taskLogEvent.setEventTime(now);

			return persistenceService.createOrUpdateTaskLogWithEvent(taskLog, taskLogEvent);
		} catch (Exception e) {
			log.warn("Could not insert task log entry ", e);
			return null;
		}
	}

	public void removeListenerFromAggregation(AbstractEventListener listener) {
		if (listener != null) {
			removeLastEvent(listener.getLongId());
		}
	}

	/**
	 * Synchronized so concurrent prunes do not overlap; each removal still takes the per-listener
	 * lock to stay ordered with processEvent.
	 */
	public synchronized void removeObsoleteListeners() {
		try {
			// Copying the keys and removing those still cached leaves exactly the stale ids; e.g.
			// keys {1,2,3} with cached listeners {1,3} leaves {2} to remove.
			Set<Long> obsolete = new HashSet<Long>(lastEventLogs.keySet());

			obsolete.removeAll(cache.getAllEventListeners().keySet());

			for (Long id : obsolete) {
				this.removeLastEvent(id);
			}
		} catch (Throwable e) {
			// Any throwable is handed to handleThreadDeath before being logged, so pruning
			// failures are not propagated.
			com.tordarel.commons.utils.ExceptionUtils.handleThreadDeath(e);
			log.warn("Removing obsolete listeners failed", e);
		}
	}

	private void removeLastEvent(Long id) {
		try {
			this.listenerLocks.lock(id);
			this.lastEventLogs.remove(id);
		} catch (InterruptedException e) {
			throw new CloverServerException(e);
		} finally {
			this.listenerLocks.unlock(id);
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	@Override
	public void notifyListener(IServerEvent argEvent) {
		// Every other server event type is ignored.
		if (argEvent instanceof ListenerTaskEvent) {
			processEvent((ListenerTaskEvent) argEvent);
		}
	}

	/**
	 * Collaborators are injected through these setters and must all be set before events arrive.
	 */
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}

	@Resource
	@SuppressFBWarnings("IS2_INCONSISTENT_SYNC")
	public void setCache(Cache cache) {
		this.cache = cache;
	}
}
