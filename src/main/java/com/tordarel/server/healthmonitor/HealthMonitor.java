/*
 * Tracks the health of data service, schedule and listener triggers by loading their invocation
 * records from the database, keeping per-trigger histories in memory and deciding when a trigger
 * switches between working and failing. A record-processor thread repeatedly loads new records for
 * the three record types, merges them into histories keyed by TriggerKey, then evaluates every
 * trigger under the shared lock according to its health configuration. Detected transitions are
 * persisted with optimistic-lock retries and passed to the status-changed handler, local listeners
 * and the cluster. A second thread drains queued server events to re-check a trigger or clear its
 * history. init needs the persistence injected, and both threads idle until setInitialized is
 * called.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.event.TriggerClusterEvent;
import com.tordarel.server.cluster.event.TriggerHealthClusterEvent;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dataservice.FailureStatusCodes;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordOrder;
import com.tordarel.server.facade.api.listing.TaskLogForHealthMonitorFilter;
import com.tordarel.server.facade.api.listing.TaskLogForHealthMonitorFilter.BoundBy;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.healthmonitor.StateTransition.TransitionType;
import com.tordarel.server.monitor.MonitorManager;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.HealthConfiguration.FailureDetectionStrategy;
import com.tordarel.server.persistent.HttpInvocationLightRecord;
import com.tordarel.server.persistent.InvocationRecord;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.TaskLogUnique;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.Trigger.State;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.utils.DateUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.persistence.OptimisticLockException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Receives server events through notifyListener and only queues them, so the calling thread never
 * waits for the lock; the event thread handles them later.
 */
public class HealthMonitor implements ServerEventListener {
	
	private static final Logger LOGGER = LogManager.getLogger(HealthMonitor.class);

	public static final String BEAN_NAME = "healthMonitor";
	
	/**
	 * Configuration key for the minimum number of records a failure ratio window needs before it
	 * can decide; the default of 3 applies when the property is empty or not an integer.
	 */
	private static final String RATIO_MIN_RECORD_COUNT_PROPERTY = "trigger.failure.ratio.min.record.count";
	private static final int DEFAULT_RATIO_MIN_RECORD_COUNT = 3;
	
	/**
	 * Written by setInitialized and read by both worker threads; volatile makes the write visible
	 * so the 500 ms waiting loop in Task ends.
	 */
	private volatile boolean initialized = false;
	/**
	 * End time of the previous processing pass, used by doProcess for throttling; it starts at
	 * construction time, so the first pass also waits until minDelayMillis has passed since then.
	 */
	private long lastProcessTimeNanos = System.nanoTime();
	/**
	 * Minimum gap between two processing passes, one second by default.
	 */
	private long minDelayMillis = TimeUnit.SECONDS.toMillis(1);
	
	private final RecordProcessor recordProcessor = new RecordProcessor();
	/**
	 * A single thread runs the record processor loop, so two doProcess passes never overlap.
	 */
	private final ExecutorService processorExecutor = Executors.newSingleThreadExecutor();

	private final EventHandler eventHandler = new EventHandler();
	/**
	 * A single thread runs the event loop, so cluster events are handled one at a time in arrival
	 * order.
	 */
	private final ExecutorService eventExecutor = Executors.newSingleThreadExecutor();
	
	private HealthMonitorPersistence persistence;
	private ServerConfiguration configuration;
	private ClusterEventCreator clusterEventCreator;
	private HealthStatusChangedHandler healthStatusChangedHandler;
	private ServerEventNotificator notificator;
	private MonitorManager monitorManager;
	
	/**
	 * Starts with one permit so the first pass runs without waiting; notifyLocalRecord adds
	 * permits and doProcess waits for one, so a pass runs soon after a local record or after at
	 * most 30 seconds.
	 */
	private final Semaphore processPermits = new Semaphore(1);

	/**
	 * Per-trigger histories; they are changed under lock, but getFailureInfo reads this map
	 * without the lock, hence the concurrent map.
	 */
	private final Map<TriggerKey, InvocationHistory> invocationHistories = new ConcurrentHashMap<>();
	/**
	 * Triggers in this queue should have invocation histories cleared as soon as possible
	 */
	private final PriorityBlockingQueue<TriggerKey> clearHistoryQueue = new PriorityBlockingQueue<>(1);
	/**
	 * One bookmark per record type, created lazily; while a type has no entry, its loader treats
	 * the next load as a first run starting at lastDbTimestamp.
	 */
	private final Map<InvocationRecordType, LatestRecord> latestRecords = new EnumMap<>(InvocationRecordType.class);

	/*
	 * locks operations that change/insert/delete (trigger) health status data -
	 * recalculation of invocation records, recalculation of 
	 * consecutive failure rows and percentage failure ratios, persisting of 
	 * newly set health status to DB, corresponding notifications and alerts, ...
	 */
	private final Object lock = new Object();
	
	/**
	 * Cached minimum record count for ratio windows, null until getRatioWindowMinRecordCount first
	 * reads the configuration.
	 */
	private Integer ratioWindowMinRecordCount;

	/**
	 * Database clock at init; the first load of each record type takes only records created
	 * strictly after it, so history from before startup is not replayed.
	 */
	private Instant lastDbTimestamp;

	/**
	 * Worker loop base: waits in 500 ms steps until initialized, then calls doRun repeatedly until
	 * stopped. Any exception other than InterruptedException is logged and the loop continues, so
	 * one failing pass does not end the thread.
	 */
	private abstract class Task implements Runnable {
		private volatile boolean run = true;
		
		@Override
		public void run() {
			while (run) {
				try {
					while (!initialized) {
						Thread.sleep(500);
					}
					doRun();
				} catch (InterruptedException e) {
					// Interruption from dispose's shutdownNow is the way out for a thread blocked
					// in sleep, take or tryAcquire.
					return;
				} catch (Exception e) {
					LOGGER.error("Could not process record", e);
				}
			}
		}
		
		/**
		 * The flag is checked only between doRun calls, so a thread blocked inside doRun leaves
		 * only when interrupted.
		 */
		void stop() {
			this.run = false;
		}

		public abstract void doRun() throws InterruptedException;
	}

	/**
	 * Each loop iteration is one doProcess pass.
	 */
	private class RecordProcessor extends Task {

		@Override
		public void doRun() throws InterruptedException {
			doProcess();
		}
		
	}

	private class EventHandler extends Task {
		private static final int MAX_BATCH_SIZE = 100;
		/**
		 * Reused batch buffer touched only by the event thread.
		 */
		private final List<IServerEvent> pendingEvents = new ArrayList<>(MAX_BATCH_SIZE);
		
		@Override
		public void doRun() throws InterruptedException {
			processPendingEvents();
		}

		private void processPendingEvents() throws InterruptedException {
			// take blocks until at least one event exists, then drainTo adds up to 99 more without
			// blocking, so a batch holds 1 to 100 events. Each event is handled in its own try
			// block so one failure does not skip the rest.
			final IServerEvent event = eventQueue.take();
			pendingEvents.add(event);
			eventQueue.drainTo(pendingEvents, MAX_BATCH_SIZE - 1);
			for (IServerEvent e : pendingEvents) {
				try {
					handleClusterEvent(e);
				} catch (Exception ex) {
					LOGGER.error("HealthMonitor failed to process cluster event: " + e, ex);
				}
			}
			pendingEvents.clear();
		}
	}

	/**
	 * Outcome of one evaluation. checkState stays null until setTransitionType is called, meaning
	 * no decision; lastConsumedRecord marks how far the history may be trimmed, and keepHistory
	 * asks clearConsumedRecords to trim nothing.
	 */
	private static class CheckResult {
		private static enum CheckState {
			TO_FAILURE,
			TO_SUCCESS;
		}

		private CheckState checkState;
		private StateTransition transition = new StateTransition();
		private InvocationRecord lastConsumedRecord = null;
		private boolean keepHistory;

		public InvocationRecord getLastConsumedRecord() {
			return lastConsumedRecord;
		}
		public void setLastConsumedRecord(InvocationRecord lastConsumedRecord) {
			this.lastConsumedRecord = lastConsumedRecord;
		}
		public boolean isKeepHistory() {
			return keepHistory;
		}
		public void setKeepHistory(boolean keepHistory) {
			this.keepHistory = keepHistory;
		}
		public StateTransition getTransition() {
			return transition;
		}
		/**
		 * A non-null type means failure and null means success; if this is never called, both
		 * isFailureDetected and isSuccessDetected return false.
		 */
		public void setTransitionType(TransitionType type) {
			getTransition().setType(type);
			this.checkState = type != null ? CheckState.TO_FAILURE : CheckState.TO_SUCCESS;
		}
		public boolean isFailureDetected() {
			return CheckState.TO_FAILURE == checkState;
		}
		public boolean isSuccessDetected() {
			return CheckState.TO_SUCCESS == checkState;
		}
	}

	/**
	 * Per-trigger state: records in a TreeSet ordered by InvocationRecord's natural ordering, a
	 * running consecutive failure counter, the streak mark from the last consecutive check, the
	 * health info from the last check, and counters for the failure-to-success direction and per
	 * success-to-failure transition type.
	 */
	private static final class InvocationHistory {
		private NavigableSet<InvocationRecord> records = new TreeSet<>();
		/**
		 * Only evaluateFailureRatio sets this, always to true, once it sees a record outside the
		 * window; after that the ratio check runs even when few records are kept.
		 */
		private boolean windowFound;

		private HealthMonitorInfo healthInfo;
		private int consecutiveFailureCounter;
		/**
		 * Oldest failure of the limit-reaching streak found by the previous consecutive
		 * evaluation, compared by reference to avoid reporting the same streak twice.
		 */
		private InvocationRecord consecutiveRowFailureMark;

		private HealthHistoryCounter failureToSuccessCounter = new HealthHistoryCounter();
		/**
		 * Counters are created lazily per transition type by getSuccessToFailureHttpCounter.
		 */
		private Map<TransitionType, HealthHistoryCounter> successToFailureCounters = new EnumMap<>(TransitionType.class);

		public NavigableSet<InvocationRecord> getRecords() {
			return records;
		}
		public HealthHistoryCounter getFailureToSuccessHttpCounter() {
			return failureToSuccessCounter;
		}
		public HealthHistoryCounter getSuccessToFailureHttpCounter(TransitionType type) {
			return successToFailureCounters.computeIfAbsent(type, t -> new HealthHistoryCounter());
		}
		public boolean isWindowFound() {
			return windowFound;
		}
		public void setWindowFound(boolean windowFound) {
			this.windowFound = windowFound;
		}
		public HealthMonitorInfo getHealthInfo() {
			return healthInfo;
		}
		public void setHealthInfo(HealthMonitorInfo healthInfo) {
			this.healthInfo = healthInfo;
		}

		/**
		 * Removes every record created at or before the boundary, so a record created exactly at
		 * that instant is removed too.
		 */
		public void removeOldRecords(final Instant lastRemovedCreatedTimestamp) {
			records.removeIf(r -> !r.getCreated().isAfter(lastRemovedCreatedTimestamp));
		}

		/**
		 * Adds {@code record} to {@link #records} and updates counters
		 * 
		 * @param record
		 *            must be <i>most recent record</i>
		 * @return whether the record has been successfully added (i.e. was not
		 *         already present)
		 */
		public boolean addRecord(InvocationRecord record) {
			// TreeSet.add returns false for a record equal to one already kept, so records seen
			// twice through the reload overlap or restoreHistories do not bump the counters again.
			// The streak counter grows on each failure and drops to zero on a success, e.g. F, F,
			// S, F leaves 1.
			if (records.add(record)) {
				failureToSuccessCounter.updateCounter(record);
				
				if (record.isFailure()) {
					consecutiveFailureCounter++;
					failureToSuccessCounter.setLastFailure(record);
				} else {
					consecutiveFailureCounter = 0;
					failureToSuccessCounter.setLastSuccess(record);
				}
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * @return consecutive failure count per unprocessed records
		 */
		public int getConsecutiveFailureCounter() {
			return consecutiveFailureCounter;
		}
		
		/**
		 * Used by restoreHistories to seed the counter from the count reported with merged
		 * histories.
		 */
		public void setConsecutiveFailureCounter(int counter) {
			this.consecutiveFailureCounter = counter;
			
		}
		
		/**
		 * Consecutive failure streak row mark.
		 * @see {@link HealthMonitor#evaluateConsecutiveFailures}
		 */
		public InvocationRecord getConsecutiveRowFailureMark() {
			return consecutiveRowFailureMark;
		}
		
		/**
		 * Consecutive failure streak row mark.
		 * @see {@link HealthMonitor#evaluateConsecutiveFailures} 
		 */
		public void setConsecutiveRowFailureMark(InvocationRecord mark) {
			this.consecutiveRowFailureMark = mark;
		}

		/**
		 * Checks whether there are {@code windowMillis} long enough history of records. 
		 */
		public boolean containsWindow(long windowMillis) {
			// An empty history never covers a window, not even one of zero length.
			if (records.isEmpty()) {
				return false;
			}

			// TreeSet iterates ascending, so last() is the newest record and first() the oldest;
			// the window is covered when newest minus oldest timestamp
			// reaches windowMillis, e.g. records at 10:00 and 10:05 cover a 5 minute window.
			InvocationRecord newest = records.last();
			InvocationRecord oldest = records.first();

			return Duration.between(oldest.getTimestamp(), newest.getTimestamp()).toMillis() >= windowMillis;
		}
	}
	
	/**
	 * Per record type bookmark: newest created timestamp seen, the set of records already
	 * processed, so the overlapping reload can skip them, and the IDs of task logs still running
	 * at the last load.
	 */
	private static final class LatestRecord {
		
		private Instant created;
		
		private final ProcessedRecords processedRecords = new ProcessedRecords();
		/**
		 * IDs of the corresponding {@link TaskLog}s, which were in RUNNING state at the time of the last reload. They are needed to
		 * load additional data on the next reload, since some of the TaskLogs might have changed state since then.
		 */
		private Set<Long> runningTaskLogIds;
		
		private Instant getCreated() {
			return created;
		}
		private void setCreated(final Instant created) {
			this.created = created;
		}
		private ProcessedRecords getProcessedRecords() {
			return processedRecords;
		}
		private Set<Long> getRunningTaskLogIds() {
			return runningTaskLogIds;
		}
		private void setRunningTaskLogIds(final Set<Long> runningRecords) {
			this.runningTaskLogIds = runningRecords;
		}
		
		/**
		 * Only moves forward: with 10:00:05 stored, 10:00:03 is ignored and 10:00:07 replaces it;
		 * a null value is stored only while nothing is stored yet.
		 */
		private void updateCreated(Instant newCreated) {
			if (getCreated() == null || (newCreated != null && newCreated.isAfter(getCreated()))) {
				setCreated(newCreated);
			}
		}
	}
	
	/**
	 * Creating the entry here also switches that type's next load from first-run mode to
	 * incremental mode.
	 */
	public LatestRecord getLatestRecord(InvocationRecordType jobType) {
		return latestRecords.computeIfAbsent(jobType, t -> new LatestRecord());
	}
	
	/**
	 * Reads the database clock before starting the threads, since the first loads of each type
	 * depend on lastDbTimestamp; both threads then wait for setInitialized.
	 */
	public void init() {
		lastDbTimestamp = persistence.getDBTimestamp();
		processorExecutor.execute(recordProcessor);
		eventExecutor.execute(eventHandler);
	}
	
	/**
	 * Flags stop first, then shutdownNow interrupts threads blocked in take, sleep or tryAcquire
	 * so they leave their loops.
	 */
	public void dispose() {
		recordProcessor.stop();
		eventHandler.stop();
		processorExecutor.shutdownNow();
		eventExecutor.shutdownNow();
	}
	
	/**
	 * Schedules the kept invocation history of the given trigger to be cleared.
	 */
	public void clearHistory(TriggerKey triggerKey) {
		clearHistoryQueue.put(triggerKey);
	}

	/**
	 * Loads data service records, then schedule, then listener records; each loader drains
	 * clearHistoryQueue before adding its records.
	 */
	private void loadAllRecords() {
		loadDataServiceRecords();
		loadTaskLogRecords(InvocationRecordType.SCHEDULE);
		loadTaskLogRecords(InvocationRecordType.LISTENER);
	}
	
	/**
	 * A first run loads records created after lastDbTimestamp. Later runs start one second before
	 * the newest created timestamp seen, e.g. 10:00:05 queries from 10:00:04, so records whose
	 * creation falls close to the last load are not missed; the processed set skips those already
	 * handled.
	 */
	private void loadDataServiceRecords() {
		final LatestRecord latest = latestRecords.get(InvocationRecordType.DATA_SERVICE);
		final List<HttpInvocationLightRecord> records;
		final HttpInvocationRecordFilter filter = new HttpInvocationRecordFilter();
		if (latest == null) {
			final HttpInvocationRecordOrder orderBy = new HttpInvocationRecordOrder(HttpInvocationRecordOrder.OrderBy.CREATED, false);
			filter.setCreatedFromExclusive(DateUtils.instantToDate(lastDbTimestamp));
			records = persistence.findHttpInvocationLightRecords(filter, orderBy, -1, -1);
		} else {
			final Instant latestCreated = latest.getCreated();
			filter.setCreatedFromExclusive(latestCreated != null ? DateUtils.instantToDate(latestCreated.minusSeconds(1)) : null);
			final HttpInvocationRecordOrder orderBy = new HttpInvocationRecordOrder(HttpInvocationRecordOrder.OrderBy.CREATED, false);
			records = persistence.findHttpInvocationLightRecords(filter, orderBy, -1, -1);
		}
	
		// Returning here without calling getLatestRecord keeps a type that has produced no records
		// in first-run mode.
		if (records == null || records.isEmpty()) {
			LOGGER.debug("{}: nothing found", InvocationRecordType.DATA_SERVICE);
			return;
		}
	
		LOGGER.debug("HealthMonitor loaded from DB type: {}, size: {}", InvocationRecordType.DATA_SERVICE,
				records.size());

		final List<InvocationRecord> processedList = new ArrayList<>();
		final ProcessedRecords processed = getLatestRecord(InvocationRecordType.DATA_SERVICE).getProcessedRecords();
		for (HttpInvocationLightRecord r : records) {
			if (processed.contains(r)) {
				LOGGER.debug("Skipping due to processed, type: {}, id: {}", InvocationRecordType.DATA_SERVICE, r.getId());
				continue;
			}
			// The record is marked processed and advances the bookmark before its failure codes
			// are resolved, so records with no resolver or retried failures are still not loaded
			// again.
			processed.add(r);
			updateLatestCreatedFrom(r);
	
			// only non-retried records are added to the histories
			FailureStatusCodes dsFailuresStatusCodes = persistence.getDataServiceFailureResolverByJobId(r.getDataServiceJobId());
			// Without failure codes for the record's job it cannot be classified, so it is left
			// out of the histories.
			if (dsFailuresStatusCodes == null) {
				continue;
			}
			boolean nr = dsFailuresStatusCodes.isNonRetriedFailure(r.getStatusCode());
			boolean failure = dsFailuresStatusCodes.isFailureCode(r.getStatusCode());
			// The failure flag is set on every classified record, while only non-retried ones go
			// on to the histories.
			r.setFailure(failure);
			if (nr) {
				processedList.add(r);
			}
		}
		processed.removeOldEvents();
		addRecordsToHistories(processedList);
	}
	
	/**
	 * Loads finished task logs bound to schedules or listeners. Later runs ask for task logs
	 * created from one second before the bookmark plus, by ID, those that were still running at
	 * the last load, so a task log that finishes afterwards is picked up even though it is older
	 * than the bookmark.
	 */
	private void loadTaskLogRecords(InvocationRecordType type) {
		final TaskLogForHealthMonitorFilter filter = new TaskLogForHealthMonitorFilter();
		filter.setBoundBy(type == InvocationRecordType.SCHEDULE ? BoundBy.SCHEDULE : BoundBy.LISTENER);
		final List<TaskLogUnique> records;
		
		final LatestRecord latest = latestRecords.get(type);
		if (latest == null) {
			// first run, running tasklogs are not loaded
			final TaskLogOrder orderBy = new TaskLogOrder(TaskLogOrder.OrderBy.created, false);
			filter.setCreatedFromExclusive(lastDbTimestamp);
			records = persistence.findTaskLogRecords(filter, orderBy, -1, -1);
		} else {
			// load IDs of running tasklogs and all tasklogs created after latestCreated
			filter.setInclIds(latest.getRunningTaskLogIds());
			final Instant latestCreated = latest.getCreated();
			filter.setCreatedFromExclusive(latestCreated != null ? latestCreated.minusSeconds(1) : null);
			final TaskLogOrder orderBy = new TaskLogOrder(TaskLogOrder.OrderBy.created, false);
			records = persistence.findTaskLogRecords(filter, orderBy, -1, -1);
		}
		
		if (records == null || records.isEmpty()) {
			LOGGER.debug("{}: nothing found for filter {}", type, filter);
			return;
		}
		
		LOGGER.debug("HealthMonitor loaded from DB type: {}, size: {}", type, records.size());

		final List<InvocationRecord> processedList = new ArrayList<>();
		final LatestRecord latestRecord = getLatestRecord(type);
		final ProcessedRecords processed = latestRecord.getProcessedRecords();
		// A new set replaces the old one; IDs still running are added again below and finished
		// ones drop out. A load with no results returns earlier and keeps the old set.
		latestRecord.setRunningTaskLogIds(new HashSet<>());
		for (TaskLogUnique r : records) {
			if (isAlreadyProcessed(type, processed, r)) {
				LOGGER.debug("Skipping due to processed, type: {}, id: {}, status {}", type, r.getId(), r.getStatus().name());
				continue;
			}
			// Running task logs are not yet processed or added to the bookmark, only remembered
			// for the next load.
			if (r.getStatus() == TaskLog.Status.RUNNING) {
				LOGGER.debug("Skipping due to RUNNING tasklog type: {}, id: {}, status {}", type, r.getId(), r.getStatus().name());
				latestRecord.getRunningTaskLogIds().add(r.getId());
				continue;
			}
			LOGGER.debug("Processing tasklog type: {}, id: {}, status {}", type, r.getId(), r.getStatus().name());
			processed.add(r);
			updateLatestCreated(type, r.getCreated());
			
			// The task log is already marked processed, so one without a parent trigger is not
			// looked up again.
			final Trigger trigger = persistence.getTrigger(type, r.getTaskId());
			if (trigger == null) {
				LOGGER.debug("HealthMonitor {} tasklog {} does not have parent entity, skipping", type, r.getId());
				continue;
			}
			LOGGER.debug("HealthMonitor loaded tasklog taskLogId {} for data source {} with id {}", r.getId(),
					trigger.getName(), trigger.getId());
			
			// The key lets addRecordsToHistories route the record to its trigger's history.
			r.setTriggerKey(new TriggerKey(type, trigger.getId()));
			
			processedList.add(r);
		}
		processed.removeOldEvents();
		addRecordsToHistories(processedList);
	}
	
	/**
	 * A task log counts as processed only if it is in the set and its event timestamp is absent or
	 * not after the type's bookmark; with the bookmark at 10:00:05 and an event at 10:00:07 it is
	 * handled again.
	 */
	private boolean isAlreadyProcessed(InvocationRecordType type, final ProcessedRecords processed,
			final TaskLogUnique tl) {
		return processed.contains(tl)
				&& (tl.getTaskLogEventCreated() == null || !tl.getTaskLogEventCreated().isAfter(getLatestRecord(type).getCreated()));
	}
	
	private void updateLatestCreated(final InvocationRecordType type, final Instant created) {
		final LatestRecord latest = getLatestRecord(type);
		latest.updateCreated(created);
		LOGGER.debug("HealthMonitor updated latest record created. {}, created: {}", type, latest.getCreated());
	}
	
	/**
	 * The record type is taken from the record's trigger key, which must therefore be set.
	 */
	private void updateLatestCreatedFrom(final InvocationRecord record) {
		updateLatestCreated(record.getTriggerKey().getType(), record.getCreated());
	}
	
	/**
	 * @return List of currently kept invocation history.
	 */
	public List<HealthMonitorInfoWithHistory> getInvocationHistory() {
		synchronized (lock) {
			final List<HealthMonitorInfoWithHistory> result = new ArrayList<>(invocationHistories.size());
			for (final InvocationHistory history : invocationHistories.values()) {
				final HealthMonitorInfoWithHistory element = new HealthMonitorInfoWithHistory();
				element.setHealthInfo(history.getHealthInfo());
				element.setRecords(new ArrayList<>(history.getRecords()));
				result.add(element);
			}
			return result;
		}
	}
	
	/**
	 * Merges given invocation histories into the kept ones and checks all triggers without updating DB.
	 */
	public void addInvocationHistory(final List<HealthMonitorInfoWithHistory> histories) {
		synchronized (lock) {
			restoreHistories(histories);
			checkAllTriggers(false);
		}
	}
	
	/**
	 * @return {@link HealthMonitorInfo} for given {@link TriggerKey}
	 */
	public HealthMonitorInfo getFailureInfo(TriggerKey triggerKey) {
		final Trigger trigger = persistence.getTrigger(triggerKey, true);
		if (trigger == null) {
			return new HealthMonitorInfo(triggerKey, getRatioWindowMinRecordCount());
		}
		
		final HealthConfiguration healthConfig = trigger.getHealthConfiguration();
		if (healthConfig == null) {
			return new HealthMonitorInfo(triggerKey, getRatioWindowMinRecordCount());
		}
		
		if (clearHistoryQueue.contains(triggerKey)) {
			return new HealthMonitorInfo(triggerKey, healthConfig, getRatioWindowMinRecordCount());
		}
		
		final InvocationHistory invocationHistory = invocationHistories.get(triggerKey);
		if (invocationHistory == null) {
			return new HealthMonitorInfo(triggerKey, healthConfig, getRatioWindowMinRecordCount());
		}
		
		return invocationHistory.getHealthInfo();
	}
	
	/**
	 * The tryAcquire result is ignored, so a timeout after 30 seconds still runs a pass. The sleep
	 * keeps passes at least minDelayMillis apart: with 1000 ms and the last pass ending 300 ms ago
	 * it sleeps 700 ms.
	 */
	@SuppressFBWarnings("RV_RETURN_VALUE_IGNORED")
	protected void doProcess() throws InterruptedException {
		processPermits.tryAcquire(30, TimeUnit.SECONDS);
		long durationMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastProcessTimeNanos);
		if (durationMillis < minDelayMillis) {
			Thread.sleep(minDelayMillis - durationMillis);
		}
		
		synchronized (lock) {
			LOGGER.debug("HealthMonitor doProcess() running");
			// Draining under the lock before loading means notifications received during the wait
			// are covered by this pass, and only releases after this point trigger another.
			processPermits.drainPermits();

			loadAllRecords();
			checkAllTriggers(true);
			
			LOGGER.debug("HealthMonitor doProcess() done");
		}
		// Measured from the end of the pass, so the gap excludes the pass's own running time.
		lastProcessTimeNanos = System.nanoTime();
	}
	
	/**
	 * Several calls before the next drain collapse into a single processing pass.
	 */
	public void notifyLocalRecord() {
		processPermits.release();
	}
	
	/**
	 * Caller holds the lock. Pending clears run first, so records in this batch for a cleared
	 * trigger start a new history; records without a trigger key are skipped.
	 */
	private void addRecordsToHistories(List<InvocationRecord> invocationRecords) {
		TriggerKey triggerKey = null;
		while ((triggerKey = clearHistoryQueue.poll()) != null) {
			invocationHistories.remove(triggerKey);
		}

		for (InvocationRecord r : invocationRecords) {
			TriggerKey key = r.getTriggerKey();
			if (key == null) {
				continue;
			}
			InvocationHistory history = invocationHistories.computeIfAbsent(key, t -> new InvocationHistory());
			history.addRecord(r);
		}
	}

	/**
	 * Merges data in passed list into existing histories.
	 * @param list histories to merge
	 */
	private void restoreHistories(List<HealthMonitorInfoWithHistory> list) {
		for (final HealthMonitorInfoWithHistory element : list) {
			if (element.getHealthInfo() == null) {
				continue;
			}
			InvocationHistory existingHistory = invocationHistories.get(element.getHealthInfo().getTriggerKey());
			if (existingHistory == null) {
				existingHistory = new InvocationHistory();
				invocationHistories.put(element.getHealthInfo().getTriggerKey(), existingHistory);
			}
			if (element.getRecords() != null) {
				for (InvocationRecord r : element.getRecords()) {
					if (existingHistory.addRecord(r)) {
						updateLatestCreatedFrom(r);
					}
				}
			}
			if (existingHistory.getHealthInfo() == null) {				
				existingHistory.setHealthInfo(element.getHealthInfo());
				existingHistory.setConsecutiveFailureCounter(element.getHealthInfo().getCurrentConsecutiveFailureCount());
			}
		}
	}

	/**
	 * Checks data service, schedule and listener triggers in that order using the histories loaded
	 * so far.
	 */
	private void checkAllTriggers(boolean updateDB) {
		for (Trigger trigger : persistence.getTriggers(InvocationRecordType.DATA_SERVICE)) {
			checkTrigger(trigger, updateDB);
		}
		for (Trigger trigger : persistence.getTriggers(InvocationRecordType.SCHEDULE)) {
			checkTrigger(trigger, updateDB);
		}
		for (Trigger trigger : persistence.getTriggers(InvocationRecordType.LISTENER)) {
			checkTrigger(trigger, updateDB);
		}
	}
	
	/**
	 * Triggers without kept records are skipped; a FAILING trigger is checked for recovery, any
	 * other state for failure.
	 */
	private void checkTrigger(Trigger trigger, boolean updateDB) {
		try {
			InvocationHistory history = invocationHistories.get(trigger.getTriggerKey());
			if (history == null || history.getRecords().isEmpty()) {
				return;
			}
			
			if (trigger.getState() != State.FAILING) {
				checkFailure(trigger, history, updateDB);
			} else {
				checkRecovery(trigger, history, updateDB);
			}
		} catch (Exception e) {
			// catch every error to prevent check thread termination
			LOGGER.error("Could not check listener", e);
		}
	}

	/**
	 * NO_FAILURE returns without trimming, so records stay kept. EVERY_ERROR reports a failure
	 * when the newest record failed; CUSTOM runs the enabled consecutive and ratio checks, stores
	 * the health info before notifying, and reports failures with the consecutive transition
	 * first.
	 */
	private void checkFailure(Trigger trigger, InvocationHistory history, boolean updateDB) {
		LOGGER.debug("checking failure for {}, history size: {}, updateDB: {}", trigger, history.getRecords().size(), updateDB);
		final HealthConfiguration healthConfiguration = trigger.getHealthConfiguration();
		if (healthConfiguration.getFailureDetectionStrategy() == FailureDetectionStrategy.NO_FAILURE) {
			return;
		}
		if (healthConfiguration.getFailureDetectionStrategy() == FailureDetectionStrategy.EVERY_ERROR) {
			CheckResult everyErrorResult = evaluateEveryError(history);
			if (everyErrorResult.isFailureDetected() && updateDB) {
				notifyFailure(trigger, Arrays.asList(new StateTransition[] { everyErrorResult.getTransition() }), history);
			}
			// In both outcomes of evaluateEveryError the consumed record is the newest one, so
			// this empties the history after each check.
			removeRecordsUpTo(history.getRecords(), everyErrorResult.getLastConsumedRecord());
			history.setHealthInfo(buildHealthInfo(trigger.getTriggerKey(), healthConfiguration, history, null, null, false));
		} else if (healthConfiguration.getFailureDetectionStrategy() == FailureDetectionStrategy.CUSTOM) {
			CheckResult consecutiveResult = null;
			CheckResult ratioResult = null;

			if (healthConfiguration.isUseConsecutiveFailures()) {
				consecutiveResult = evaluateConsecutiveFailures(healthConfiguration, history);
			}
			if (healthConfiguration.isUseFailureRatio()) {
				ratioResult = evaluateFailureRatio(healthConfiguration, history);
			}
			
			history.setHealthInfo(buildHealthInfo(trigger.getTriggerKey(), healthConfiguration, history, consecutiveResult, ratioResult, false));

			List<StateTransition> states = new ArrayList<>();
			if (consecutiveResult != null && consecutiveResult.isFailureDetected()) {
				states.add(consecutiveResult.getTransition());
			}
			if (ratioResult != null && ratioResult.isFailureDetected()) {
				states.add(ratioResult.getTransition());
			}
			
			if (!states.isEmpty() && updateDB) {
				// notifyFailure takes the change-to-failure time from the first transition, which
				// is the consecutive one when both checks fail.
				notifyFailure(trigger, states, history);
			}
			clearConsumedRecords(consecutiveResult, ratioResult, history);
		}
	}
	
	/*
	 * Checks whether the latest record is a failure
	 */
	private CheckResult evaluateEveryError(InvocationHistory history) {
		CheckResult checkResult = new CheckResult();

		// The SINGLE_FAILURE counter is reset so it reflects only this evaluation.
		HealthHistoryCounter hrec = history.getSuccessToFailureHttpCounter(TransitionType.SINGLE_FAILURE);
		hrec.reset();
		
		NavigableSet<InvocationRecord> windowRecords = history.getRecords();
		
		// checkTrigger guarantees a non-empty history, so last() cannot throw here.
		checkResult.setTransitionType(windowRecords.last().isFailure() ? TransitionType.SINGLE_FAILURE : null);
		
		InvocationRecord latestFailure = markLatestFailure(checkResult, hrec, windowRecords);
		
		if (checkResult.isSuccessDetected()) {
			checkResult.setLastConsumedRecord(windowRecords.last());
		} else if (checkResult.isFailureDetected()) {
			// FAILING -> update lastSuccessBeforeFailure for DS
			for (InvocationRecord r : windowRecords.headSet(latestFailure, false).descendingSet()) {
				if (!r.isFailure()) {
					hrec.setLastSuccessBeforeFailure(r);
					break;
				}
			}
		}

		return checkResult;
	}

	/**
	 * Scans newest to oldest and stops at the first failure, feeding only that record to the
	 * counter; with no failure it returns null and leaves the result's consumed record unchanged.
	 */
	private InvocationRecord markLatestFailure(CheckResult checkResult, HealthHistoryCounter hrec, NavigableSet<InvocationRecord> windowRecords) {
		InvocationRecord latestFailure = null;
		for (InvocationRecord r : windowRecords.descendingSet()) {
			if (!r.isFailure()) {
				continue;
			}
			
			latestFailure = r; // latest failure
			checkResult.setLastConsumedRecord(r);
			hrec.updateCounter(r);
			hrec.setLastFailure(r);
			break;
		}
		return latestFailure;
	}
	
	/*
	 * Searches the records, newest first, for a streak of consecutive failures reaching the configured limit
	 */
	private CheckResult evaluateConsecutiveFailures(HealthConfiguration healthConfiguration, InvocationHistory history) {
		CheckResult checkResult = new CheckResult();
		
		// Callers invoke this only when the check is enabled; the early return leaves the result
		// undecided.
		if (!healthConfiguration.isUseConsecutiveFailures()) {
			return checkResult;
		}
		
		int limit = healthConfiguration.getConsecutiveFailureCount();
		HealthHistoryCounter hrec = history.getSuccessToFailureHttpCounter(TransitionType.CONSECUTIVE_FAILURE);
		hrec.reset();
		
		NavigableSet<InvocationRecord> windowRecords = history.getRecords();
		int consecutiveFailureCount = 0;
		boolean failure = false;
		InvocationRecord failureStart = null; 		// record at which the streak reached the limit
		InvocationRecord failureEnd = null;			// newest failure of the limit passing streak
		InvocationRecord firstFailureFromStreak = null; // newest failure of the currently evaluated streak
		InvocationRecord longestFailureStart = null;	// oldest failure of the limit passing streak
		InvocationRecord lastSuccess = null; 		// most recent success
		InvocationRecord lastSuccessBeforeStreak = null;// most recent success before the limit passing streak
		// Trace with limit 2 over S1, F2, F3, F4, S5: S5 sets lastSuccess; F4 starts the streak;
		// at F3 the count reaches 2, so failureStart is F3, failureEnd F4 and the counter covers
		// F3..F4; F2 extends longestFailureStart to F2; S1 becomes lastSuccessBeforeStreak and
		// ends the scan.
		for (InvocationRecord r : windowRecords.descendingSet()) {
			if (r.isFailure()) {
				if (firstFailureFromStreak == null) {
					firstFailureFromStreak = r;
				}
				consecutiveFailureCount++;
				if (consecutiveFailureCount >= limit && !failure) {
					failure = true;
					failureStart = r;
					hrec.setFirstRecord(failureStart);
					failureEnd = firstFailureFromStreak;
					hrec.setLastFailure(failureEnd);
					for (InvocationRecord a : windowRecords.subSet(failureStart, true, failureEnd, true)) {
						hrec.updateCounter(a);
					}
				}
				if (failure) {
					longestFailureStart = r;
				}
			} else {
				if (failure) {
					// success right before the failure streak
					lastSuccessBeforeStreak = r;
					break;
				}
				consecutiveFailureCount = 0;
				firstFailureFromStreak = null;
				if (lastSuccess == null) {					
					lastSuccess = r;
				}
			}
		}

		// A streak is reported when no success follows it or when its oldest failure differs from
		// the stored mark; in the trace, if the previous evaluation stored F2, the same streak is
		// not reported again and the result becomes a success because S5 exists.
		if (failure && (lastSuccess == null || longestFailureStart != history.getConsecutiveRowFailureMark())) {
			// send event for the failure streak
			checkResult.setTransitionType(TransitionType.CONSECUTIVE_FAILURE);
			checkResult.setLastConsumedRecord(failureEnd);
			hrec.setLastSuccessBeforeFailure(lastSuccessBeforeStreak);
		} else {
			failure = false;
			if (lastSuccess != null) {
				checkResult.setTransitionType(null);
			}
		}

		// The mark is stored even when no streak was found, in which case it becomes null.
		history.setConsecutiveRowFailureMark(longestFailureStart);

		// True only when the newest record is a success, since lastSuccess is the first success
		// met scanning from the newest end.
		boolean recovery = lastSuccess == windowRecords.last();
		
		// With a reported streak the count is its full length as scanned, 3 in the trace;
		// otherwise, unless the newest record succeeded, the trailing failures are counted, e.g.
		// S1, F2 with limit 3 gives 1.
		if (failure) {
			checkResult.transition.setConsecutiveFailureCount(consecutiveFailureCount);
		} else if (!recovery) {
			// count the failures at the end of the records
			int failStreakCount = 0;
			for (InvocationRecord r : windowRecords.descendingSet()) {
				if (r.isFailure()) {
					failStreakCount++;
				} else {
					break;
				}
			}

			checkResult.transition.setConsecutiveFailureCount(failStreakCount);
		}
		
		// On success the records up to the newest success become consumable; on a reported streak
		// the consumed record is the streak's newest failure.
		if (checkResult.isSuccessDetected() && lastSuccess != null) {
			// DS is recovering
			hrec.setLastSuccess(lastSuccess);
			checkResult.setLastConsumedRecord(lastSuccess);
		}
		
		return checkResult;
	}
	
	private CheckResult evaluateFailureRatio(HealthConfiguration healthConfiguration, InvocationHistory history) {
		CheckResult checkResult = new CheckResult();

		if (!healthConfiguration.isUseFailureRatio()) {
			return checkResult;
		}
		
		// A configured 50 percent becomes 0.5.
		double maxFailureRatio = healthConfiguration.getFailureRatioPercent() / 100d;
		long failureRatioWindowMillis = healthConfiguration.getFailureRatioIntervalUnit().toMillis(healthConfiguration.getFailureRatioInterval());

		boolean historyLongEnough = history.containsWindow(failureRatioWindowMillis);
		
		// With the history shorter than the window, no window ever seen and fewer records than the
		// minimum, the check stays undecided and asks for all records to be kept.
		if (!historyLongEnough && !history.isWindowFound() && history.getRecords().size() < getRatioWindowMinRecordCount()) {
			checkResult.setKeepHistory(true);
			return checkResult;
		}
		
		HealthHistoryCounter hrec = history.getSuccessToFailureHttpCounter(TransitionType.PERCENTAGE_FAILURE);
		hrec.reset();
		
		NavigableSet<InvocationRecord> windowRecords = history.getRecords();
		
		int total = 0;
		int failureCount = 0;
		InvocationRecord latestRecord = windowRecords.last();
		InvocationRecord lastRecord = null;
		InvocationRecord latestFailure = null;
		InvocationRecord latestSuccess = null;

		// Counts records whose timestamp lies within the window measured back from the newest
		// record; the first older record marks the window found and becomes the consumed record,
		// so it and everything before it can be trimmed.
		for (InvocationRecord r : windowRecords.descendingSet()) {
			long diffMillis = Duration.between(r.getTimestamp(), latestRecord.getTimestamp()).toMillis();
			if (diffMillis > failureRatioWindowMillis) {
				// record lies outside the window
				history.setWindowFound(true);
				checkResult.setLastConsumedRecord(r);
				break;
			}

			total++;
			hrec.updateCounter(r);
			lastRecord = r;

			if (r.isFailure()) {
				failureCount++;
				if (latestFailure == null) {
					latestFailure = r;
				}
			} else {
				if (latestSuccess == null) {
					latestSuccess = r;
				}
			}
		}
		
		checkResult.setKeepHistory(!historyLongEnough);

		// total is at least 1 because the newest record lies zero milliseconds from itself.
		// Example: with a 50 percent limit and F, S, F, F inside the window the ratio is 3 / 4 =
		// 0.75.
		double actualFailureRatio = (double) failureCount / total;
		
		checkResult.getTransition().setWindowRatioStartDate(latestRecord.getTimestamp().minusMillis(failureRatioWindowMillis));
		checkResult.getTransition().setFailureRatio(actualFailureRatio);

		// The ratio and window start are reported, but with fewer records in the window than the
		// minimum no decision is made.
		if (total < getRatioWindowMinRecordCount()) {
			return checkResult;
		}
		if (actualFailureRatio >= maxFailureRatio) {
			// FAILING -> update lastFailure and firstRecord for DS
			checkResult.setTransitionType(TransitionType.PERCENTAGE_FAILURE);

			hrec.setLastFailure(latestFailure);
			hrec.setFirstRecord(lastRecord);
		} else {
			// ratio below the limit -> not a failure
			checkResult.setTransitionType(null);
		}
		// A failing newest record stores the newest success in the window as the success before
		// the failure; otherwise it is stored as the last success.
		if (latestRecord.isFailure()) {
			hrec.setLastSuccessBeforeFailure(latestSuccess);
		} else {
			hrec.setLastSuccess(latestSuccess);
		}
		
		return checkResult;
	}
	
	/**
	 * Reads the property once and caches the parsed value or the default, so later configuration
	 * changes are not seen.
	 */
	protected int getRatioWindowMinRecordCount() {
		if (ratioWindowMinRecordCount == null) {
			String minRecordCountString = configuration.getProperty(RATIO_MIN_RECORD_COUNT_PROPERTY);
			if (!StringUtils.isEmpty(minRecordCountString)) {
				try {
					ratioWindowMinRecordCount = Integer.parseInt(minRecordCountString);
					return ratioWindowMinRecordCount;
				} catch (NumberFormatException e) {
					// ignore, default will be used
				}
			}
			
			ratioWindowMinRecordCount = DEFAULT_RATIO_MIN_RECORD_COUNT;
		}
		
		return ratioWindowMinRecordCount;
	}
	
	/**
	 * If an active check asks to keep history nothing is removed. With both checks the record
	 * earlier in the set's ordering is the cut point, so neither check loses records it still
	 * needs; e.g. consecutive consumed R7 and ratio R4 trims up to R4. With both active and no
	 * consumed record from the consecutive check, nothing is trimmed.
	 */
	private void clearConsumedRecords(CheckResult consecutiveResult, CheckResult ratioResult, InvocationHistory history) {
		InvocationRecord lastConsumedRecord = null;
		if (consecutiveResult != null) {
			if (consecutiveResult.isKeepHistory()) {
				return;
			}
			if (ratioResult != null) {
				if (ratioResult.isKeepHistory()) {
					return;
				}
				if (consecutiveResult.getLastConsumedRecord() != null) {
					if (ratioResult.getLastConsumedRecord() != null) {
						// get earlier last consumed from both
						lastConsumedRecord = consecutiveResult.getLastConsumedRecord().compareTo(ratioResult.getLastConsumedRecord()) < 0 
								? consecutiveResult.getLastConsumedRecord()
								: ratioResult.getLastConsumedRecord();
					} else {
						lastConsumedRecord = consecutiveResult.getLastConsumedRecord();
					}
				}
			} else {
				lastConsumedRecord = consecutiveResult.getLastConsumedRecord();
			}
		} else if (ratioResult != null) {
			if (ratioResult.isKeepHistory()) {
				return;
			}
			lastConsumedRecord = ratioResult.getLastConsumedRecord();
		}	
		
		if (lastConsumedRecord != null) {
			removeRecordsUpTo(history.getRecords(), lastConsumedRecord);
		}
	}
	
	/*
	 * Remove fully consumed invocations from the 'records' list
	 */
	private void removeRecordsUpTo(final NavigableSet<InvocationRecord> records, final InvocationRecord lastRecord) {
		// The head set is a view backed by the records set, so clearing it removes the given
		// record and every record ordered before it.
		records.headSet(lastRecord, true).clear();
	}
	
	/**
	 * Recovery only emits WORKING transitions; failures detected while already FAILING are not
	 * reported. EVERY_ERROR recovers when the newest record succeeded and then clears all records;
	 * CUSTOM with both checks needs a consecutive success and no ratio failure, so an undecided
	 * ratio check does not block recovery.
	 */
	private void checkRecovery(Trigger trigger, InvocationHistory history, boolean updateDB) {
		LOGGER.debug("checking recovery for {}, history size: {}, updateDB: {}", trigger, history.getRecords().size(), updateDB);
		final HealthConfiguration healthConfiguration = trigger.getHealthConfiguration();
		if (healthConfiguration.getFailureDetectionStrategy() == FailureDetectionStrategy.NO_FAILURE) {
			return;
		}
		if (healthConfiguration.getFailureDetectionStrategy() == FailureDetectionStrategy.EVERY_ERROR) {
			CheckResult everyErrorResult = evaluateEveryError(history);
			if (everyErrorResult.isSuccessDetected() && updateDB) {
				notifyRecovery(trigger, everyErrorResult.getTransition(), history);
			}
			history.getRecords().clear();
			history.setHealthInfo(buildHealthInfo(trigger.getTriggerKey(), healthConfiguration, history, null, null, true));
		} else if (healthConfiguration.getFailureDetectionStrategy() == FailureDetectionStrategy.CUSTOM) {
			CheckResult consecutiveResult = null;
			CheckResult ratioResult = null;
			
			if (healthConfiguration.isUseConsecutiveFailures()) {
				consecutiveResult = evaluateConsecutiveFailures(healthConfiguration, history);
			}
			if (healthConfiguration.isUseFailureRatio()) {
				ratioResult = evaluateFailureRatio(healthConfiguration, history);
			}

			history.setHealthInfo(buildHealthInfo(trigger.getTriggerKey(), healthConfiguration, history, consecutiveResult, ratioResult, true));
			if (consecutiveResult != null) {
				if (ratioResult != null) {
					if (consecutiveResult.isSuccessDetected() && !ratioResult.isFailureDetected()) {
						// recovery needs success from consecutive check and no failure from ratio check
						StateTransition consecutiveStateTransition = consecutiveResult.getTransition();
						// Picks the newer of the two last successes as the change-to-success time,
						// falling back to the ratio one when the consecutive check has none.
						if (consecutiveStateTransition.getLastSuccess() == null 
								|| (ratioResult.getTransition().getLastSuccess() != null && ratioResult.getTransition().getLastSuccess().getTimestamp()
									.isAfter(consecutiveStateTransition.getLastSuccess().getTimestamp()))) {
							// use the latest success from either check
							consecutiveStateTransition.setLastSuccess(ratioResult.getTransition().getLastSuccess());
						}
						if (updateDB) {
							notifyRecovery(trigger, consecutiveStateTransition, history);
						}
					}
				} else {
					if (consecutiveResult.isSuccessDetected() && updateDB) {
						notifyRecovery(trigger, consecutiveResult.getTransition(), history);
					}
				}
			} else if (ratioResult != null) {
				if (ratioResult.isSuccessDetected() && updateDB) {
					notifyRecovery(trigger, ratioResult.getTransition(), history);
				}
			}
			
			clearConsumedRecords(consecutiveResult, ratioResult, history);
		}
	}
	
	/**
	 * The consecutive count is the larger of the evaluated count and the running counter, e.g. 2
	 * and 4 give 4. While recovering, an undecided consecutive check still counts as failing;
	 * otherwise only a detected failure does.
	 */
	private HealthMonitorInfo buildHealthInfo(TriggerKey triggerKey, HealthConfiguration healthConfiguration,
			InvocationHistory history, CheckResult consecutiveResult, CheckResult ratioResult, boolean recovering) {
		HealthMonitorInfo healthInfo = new HealthMonitorInfo(triggerKey, healthConfiguration, getRatioWindowMinRecordCount());
		if (consecutiveResult != null) {
			healthInfo.setCurrentConsecutiveFailureCount(Math.max(consecutiveResult.transition.getConsecutiveFailureCount(), history.getConsecutiveFailureCounter()));
			healthInfo.setConsecutiveFailing(recovering ? !consecutiveResult.isSuccessDetected() : consecutiveResult.isFailureDetected());
		}
		if (ratioResult != null) {
			healthInfo.setCurrentFailurePercentage(ratioResult.transition.getFailureRatio());
			healthInfo.setWindowRatioDateFrom(ratioResult.transition.getWindowRatioStartDate());
			healthInfo.setFailureRatioFailing(ratioResult.isFailureDetected());
		}
		return healthInfo;
	}

	/**
	 * Each transition gets its type's counter; a copy of the trigger set to FAILING is persisted
	 * only if newer than the database state, and only then is the event handled and sent. The
	 * failure-to-success counter is reset whether or not the write happened.
	 */
	private void notifyFailure(Trigger trigger, List<StateTransition> states, InvocationHistory history) {
		for (StateTransition state : states) {
			state.setHealthHistoryHttpCounter(history.getSuccessToFailureHttpCounter(state.getType()));
		}
		final Trigger newTrigger = trigger.createCopy();
		newTrigger.setState(State.FAILING);
		newTrigger.setChangeToFailure(!states.isEmpty() ? states.get(0).getLastFailure().getTimestamp() : null);
		LOGGER.debug("HealthMonitor detected data source fail: {}, new changeToFailure: {}", trigger.getName(), newTrigger.getChangeToFailure());
		if (persistStateIfNewer(trigger, newTrigger)) {
			TriggerHealthEvent event = new TriggerHealthEvent(trigger, newTrigger, states);
			healthStatusChangedHandler.handleEvent(event, trigger.getHealthConfiguration().getTask());
			sendEvent(event);
		}
		// reset failure counter after failure detection
		resetFailureCounter(trigger.getTriggerKey(), states);
	}
	
	/**
	 * The history for the key exists here, because notifyFailure is reached only from checks of a
	 * present history.
	 */
	private void resetFailureCounter(TriggerKey key, List<StateTransition> states) {	
		invocationHistories.get(key).getFailureToSuccessHttpCounter().reset();
		invocationHistories.get(key).getFailureToSuccessHttpCounter().setLastFailure(null);
	}
	
	/**
	 * history is null when a manual reset finds no kept history, and then no counter is attached.
	 * A manual reset clears both change times and sets the reset time to now, which makes the copy
	 * newer than the stored state; otherwise the change-to-success time comes from the
	 * transition's last success.
	 */
	private void notifyRecovery(Trigger trigger, StateTransition stateChange, InvocationHistory history) {
		if (history != null) {
			stateChange.setHealthHistoryHttpCounter(history.getFailureToSuccessHttpCounter());
		}
		final Trigger newTrigger = trigger.createCopy();
		newTrigger.setState(State.WORKING);
		if (stateChange.isManualReset()) {
			newTrigger.setChangeToFailure(null);
			newTrigger.setChangeToSuccess(null);
			newTrigger.setResetTime(Instant.now());
		} else {
			newTrigger.setChangeToSuccess(stateChange.getLastSuccess() != null ? stateChange.getLastSuccess().getTimestamp() : null);
		}
		LOGGER.debug("HealthMonitor detected data source recovery: {}, new changeToSuccess: {}, new resetTime: {}", trigger.getName(), newTrigger.getChangeToSuccess(), newTrigger.getResetTime());
		if (persistStateIfNewer(trigger, newTrigger)) {
			TriggerHealthEvent event = new TriggerHealthEvent(trigger, newTrigger, Arrays.asList(new StateTransition[] { stateChange }));
			healthStatusChangedHandler.handleEvent(event, trigger.getHealthConfiguration().getTask());
			sendEvent(event);
		}
	}

	// return true if trigger's new state was persisted
	private boolean persistStateIfNewer(Trigger trigger, final Trigger newTrigger) {
		while (isDbNewer(trigger, newTrigger)) {
			try {
				persistence.updateTrigger(newTrigger);
				LOGGER.debug("HealthMonitor - data source {} updated in DB to {}", newTrigger.getName(), newTrigger.getState());
				return true;
			} catch (Exception e) {
				if (ExceptionUtils.isCausedBy(e, OptimisticLockException.class)) {
					LOGGER.debug("HealthMonitor - attempt to update {} failed due to concurrent update, checking again",
							newTrigger.getName());
					trigger = persistence.getTrigger(newTrigger.getTriggerKey(), false);
					if (trigger == null) { // the trigger has been deleted
						LOGGER.debug("Trigger " + newTrigger.getName() + " has been deleted while updating state");
						return false;
					}
					newTrigger.setVersion(trigger.getVersion());
					continue;
				} else {
					// don't throw, just log
					LOGGER.error("Cannot not mark data source as " + newTrigger.getState().name(), e);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when the new copy's latest change time is strictly after the stored
	 * copy's; equal times give false, so a transition already stored is not written again.
	 */
	private boolean isDbNewer(Trigger cachedTrigger, final Trigger newTrigger) {
		if (cachedTrigger == null) { // the trigger has been deleted
			return false;
		}
		Instant local = latestChangeTime(newTrigger);
		Instant dbNewest = latestChangeTime(cachedTrigger);
		LOGGER.debug("shouldKeepUpdating {}, local {}, dbNewest {}", local.isAfter(dbNewest), local, dbNewest);
		return local.isAfter(dbNewest); 
	}

	/**
	 * Latest of change-to-success, change-to-failure and reset time, or the epoch start when all
	 * are null.
	 */
	private Instant latestChangeTime(Trigger trigger) {
		Instant latest = Instant.ofEpochSecond(0);
		if (trigger.getChangeToSuccess() != null && trigger.getChangeToSuccess().isAfter(latest)) {
			latest = trigger.getChangeToSuccess();
		}
		if (trigger.getChangeToFailure() != null && trigger.getChangeToFailure().isAfter(latest)) {
			latest = trigger.getChangeToFailure();
		}
		if (trigger.getResetTime() != null && trigger.getResetTime().isAfter(latest)) {
			latest = trigger.getResetTime();
		}
		return latest;
	}
	
	/**
	 * Local listeners are notified first, then the cluster event is started.
	 */
	protected void sendEvent(final TriggerHealthEvent event) {
		notificator.notifyListeners(event);
		clusterEventCreator.startTriggerHealthEvent(event);
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	/**
	 * Unbounded queue filled by notifyListener and emptied in batches by the event thread.
	 */
	private final BlockingQueue<IServerEvent> eventQueue = new LinkedBlockingQueue<>();
	
	@Override
	public void notifyListener(IServerEvent clusterEvent) {
		eventQueue.add(clusterEvent);
	}
	
	/**
	 * A health change from another node reloads records and re-checks the event's trigger copy
	 * with updateDB true; persistStateIfNewer then skips writes that are not newer. The health
	 * event type is tested first, so an event matching both types takes that branch.
	 */
	private void handleClusterEvent(IServerEvent clusterEvent) {
		if (clusterEvent instanceof TriggerHealthClusterEvent) {
			synchronized (lock) {
				final TriggerHealthClusterEvent event = (TriggerHealthClusterEvent) clusterEvent;
				Trigger newTrigger = event.getHealthEvent().getNewTrigger();
				LOGGER.debug(
						"HealthMonitor got notification of data source health change from node {}, trigger: {}, state: {}, changeToFailure: {}, changeToSuccess: {}, resetTime: {}",
						event.getSourceName(), newTrigger.getName(), newTrigger.getState(), newTrigger.getChangeToFailure(),
						newTrigger.getChangeToSuccess(), newTrigger.getResetTime());
				loadAllRecords();
				checkTrigger(newTrigger, true);
				LOGGER.debug("HealthMonitor cluster notification processing done");
			}
		} else if (clusterEvent instanceof TriggerClusterEvent) {
			LOGGER.debug("HealthMonitor got clear invocation history event {}", clusterEvent);
			handleClearHistoryEvent((TriggerClusterEvent) clusterEvent);
			LOGGER.debug("HealthMonitor clear invocation history notification processing done");
		}
	}
	/**
	 * Update {@link #latestRecords} and clear the trigger's history up to the latest record.
	 * 
	 * @return latest record's created date or null, if there is no latest record
	 */
	private Instant refreshLatestCreated(final TriggerKey key) {
		synchronized (lock) {
			loadAllRecords();
			Instant latest = null;
			LatestRecord latestForeRec = getLatestRecord(key.getType());
			if (latestForeRec.getCreated() != null) {
				latest = latestForeRec.getCreated();
			}

			clearHistoryBefore(key, latest);
			return latest;
		}
	}
	
	/**
	 * Applies another node's clear using that node's fire time, after loading records so the
	 * removal covers everything loaded so far.
	 */
	private void handleClearHistoryEvent(TriggerClusterEvent clearHistoryEvent) {
		synchronized (lock) {
			loadAllRecords();
			
			clearHistoryBefore(clearHistoryEvent.getTriggerKey(), clearHistoryEvent.getFiredAt());
		}
	}

	/**
	 * Clear invocation history records for given trigger which occurred before given date
	 * @param triggerKey record source
	 * @param firedAt history boundary date
	 */
	private void clearHistoryBefore(TriggerKey triggerKey, Instant firedAt) {
		if (firedAt != null) {
			InvocationHistory invocationHistory = invocationHistories.get(triggerKey);
			if (invocationHistory != null) {
				invocationHistory.removeOldRecords(firedAt);
			}
		} else {
			invocationHistories.remove(triggerKey);
		}
	}

	/**
	 * Under the lock it logs the reset to the monitor manager when the trigger has monitors,
	 * persists a manual WORKING transition and trims local history up to the refreshed bookmark.
	 * The clear event carrying that boundary is sent to the cluster after the lock is released.
	 */
	public void manualStateReset(TriggerKey triggerKey, User user) {
		Instant fireTime;
		synchronized (lock) {
			LOGGER.debug("HealthMonitor manual reset: {}", triggerKey);
			
			InvocationHistory invocationHistory = invocationHistories.get(triggerKey);
			
			final Trigger trigger = persistence.getTrigger(triggerKey, true);
			if (!trigger.getMonitors().isEmpty()) {
				monitorManager.logManualHealthReset(trigger, user);
			}
			StateTransition stateChange = new StateTransition();
			stateChange.setManualReset(true);
			stateChange.setUserName(formatUserName(user));
			
			notifyRecovery(trigger, stateChange, invocationHistory);
			
			fireTime = refreshLatestCreated(triggerKey);
			LOGGER.debug("HealthMonitor manual reset done: {}, name: {}", triggerKey, trigger.getName());
		}
		clusterEventCreator.startClearInvocationHistoryClusterEvent(triggerKey, fireTime);
	}
	
	/**
	 * Returns an empty string for a null user; otherwise the username followed by any non-blank
	 * first and last names in brackets, e.g. u1 with names A and B gives "u1 (A B)", with only A
	 * gives "u1 (A)".
	 */
	private String formatUserName(final User user) {
		if (user == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder(user.getUsername());
		final boolean hasFirstName = !UnicodeBlanks.isBlank(user.getFirstName());
		final boolean hasLastName = !UnicodeBlanks.isBlank(user.getLastName());
		if (hasFirstName || hasLastName) {
			sb.append(" (");
			if (hasFirstName) {
				sb.append(user.getFirstName());
				if (hasLastName) {
					sb.append(" ");
				}
			}
			if (hasLastName) {
				sb.append(user.getLastName());
			}
			sb.append(")");
		}		
		return sb.toString();
	}
	
	/**
	 * Lets both worker threads leave their waiting loops and start processing.
	 */
	public void setInitialized() {
		this.initialized = true;
	}
	
	public void setMinDelayMillis(long minDelayMillis) {
		this.minDelayMillis = minDelayMillis;
	}
	
	/**
	 * Persistence is injected by bean name and must be set before init reads the database clock.
	 */
	@Resource(name = "healthMonitorPersistence")
	public void setHealthMonitorPersistence(HealthMonitorPersistence healthMonitorPersistence) {
		this.persistence = healthMonitorPersistence;
	}
	
	@Resource
	public void setCloverConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}
	
	@Resource
	public void setHealthStatusChangedHandler(HealthStatusChangedHandler healthStatusChangedHandler) {
		this.healthStatusChangedHandler = healthStatusChangedHandler;
	}
	
	@Resource
	public void setNotificator(ServerEventNotificator notificator) {
		this.notificator = notificator;
	}

	@Resource
	public void setMonitorManager(final MonitorManager monitorManager) {
		this.monitorManager = monitorManager;
	}
}
