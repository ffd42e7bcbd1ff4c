/*
 * Stands between the health monitor and storage: it reads triggers from the cache or from the
 * persistence service, loads invocation and task-log records, writes a trigger's health state
 * back, and supplies the database clock. Writes go through a small state object that holds only
 * the trigger's id, version, change markers, reset time and state. Each write is followed by a
 * reset of the matching cache, so later cache reads see the new state. Failures in record queries
 * are logged and turned into empty lists, and clock failures fall back to local time, instead of
 * propagating to callers.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.FailureStatusCodes;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordFilter;
import com.tordarel.server.facade.api.listing.HttpInvocationRecordOrder;
import com.tordarel.server.facade.api.listing.TaskLogForHealthMonitorFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.DataServiceJobState;
import com.tordarel.server.persistent.EventListenerState;
import com.tordarel.server.persistent.HealthState;
import com.tordarel.server.persistent.HttpInvocationLightRecord;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.ScheduleState;
import com.tordarel.server.persistent.TaskLogUnique;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mediator for database operations made by health monitor.
 * 
 */
public class HealthMonitorPersistence {

	public static final String BEAN_NAME = "healthMonitorPersistence";

	private static final Logger LOG = LogManager.getLogger(HealthMonitorPersistence.class);

	private PersistenceService persistenceService;
	private Cache cache;

	
	public void updateTrigger(Trigger trigger) {
		// The instanceof chain picks both the state type and the cache to reset; any other Trigger
		// subtype throws UnsupportedOperationException before anything is written.
		if (trigger instanceof DataServiceJob) {
			persistenceService.updateDataServiceJobState(toDataServiceJobState(trigger), false);
			cache.resetDataServiceJobsCache(true);
		} else if (trigger instanceof Schedule) {
			persistenceService.updateScheduleState(toScheduleState(trigger), false);
			cache.resetSchedulesCache(true);
		} else if (trigger instanceof AbstractEventListener){
			persistenceService.updateEventListenerState(toEventListenerState(trigger), false);
			cache.resetAllEventListenersCache(true);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	private DataServiceJobState toDataServiceJobState(Trigger trigger) {
		DataServiceJobState state = new DataServiceJobState();
		copyTriggerState(trigger, state);
		return state;
	}

	private ScheduleState toScheduleState(Trigger trigger) {
		ScheduleState state = new ScheduleState();
		copyTriggerState(trigger, state);
		return state;
	}
	
	private EventListenerState toEventListenerState(Trigger trigger) {
		EventListenerState state = new EventListenerState();
		copyTriggerState(trigger, state);
		return state;
	}

	private void copyTriggerState(Trigger trigger, HealthState state) {
		// Only these six fields reach the database; the id is taken from the trigger key's job id,
		// so the key must be set on the trigger before updating.
		state.setId(trigger.getTriggerKey().getJobId());
		state.setVersion(trigger.getVersion());
		state.setChangeToFailure(trigger.getChangeToFailure());
		state.setChangeToSuccess(trigger.getChangeToSuccess());
		state.setResetTime(trigger.getResetTime());
		state.setState(trigger.getState());
	}
	
	/**
	 * Gets 'light' records from DB
	 * @param filter
	 * @param order
	 * @param offset
	 * @param limit
	 * @return found records, or an empty list if loading fails
	 */
	public List<HttpInvocationLightRecord> findHttpInvocationLightRecords(HttpInvocationRecordFilter filter, HttpInvocationRecordOrder order, int offset, int limit) {
		// Any exception, runtime ones included, is logged at error level and replaced by an
		// immutable empty list, so an empty result can mean either no matching records or a failed
		// load, and callers must not add to it.
		try {
			return persistenceService.findHttpInvocationLightRecords(filter, order, offset, limit);
		} catch (Exception e) {
			LOG.error("Can not load HttpInvocationRecords from DB", e);
			return Collections.emptyList();
		}
	}
	
	public List<TaskLogUnique> findTaskLogRecords(TaskLogForHealthMonitorFilter filter, TaskLogOrder order, int offset, int limit) {
		// Task-log loading follows the same rule: a failure is logged and an immutable empty list
		// is returned.
		try {
			return persistenceService.findTaskLogsForHealthMonitor(filter, order, offset, limit);
		} catch (Exception e) {
			LOG.error("Can not load TaskLogs from DB", e);
			return Collections.emptyList();
		}
	}
	
	public FailureStatusCodes getDataServiceFailureResolverByJobId(Long jobId) {
		return cache.getDataServiceFailureResolverByJobId(jobId);
	}
	
	public Collection<? extends Trigger> getTriggers(InvocationRecordType type) {
		// Triggers here always come from the cache, never from a direct database query; a type
		// outside the three known ones throws UnsupportedOperationException.
		if (type.equals(InvocationRecordType.DATA_SERVICE)) {
			return cache.getAllDataServiceJobs().values();
		} else if (type.equals(InvocationRecordType.SCHEDULE)) {
			return cache.getAllSchedules().values();
		} else if (type.equals(InvocationRecordType.LISTENER)) {
			return cache.getAllEventListeners().values();
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	
	public Trigger getTrigger(InvocationRecordType type, Long taskId) {
		// A task id maps only to a schedule or a listener, both found through the cache;
		// DATA_SERVICE or any other type throws, with the type name in the message.
		if (type == InvocationRecordType.SCHEDULE) {
			return getScheduleByTaskId(taskId);
		} else if (type == InvocationRecordType.LISTENER) {
			return getListenerByTaskId(taskId);
		} else {
			throw new UnsupportedOperationException("Health monitor cannot process task log from type: " + type.name());
		}
	}
	
	
	public Trigger getTrigger(TriggerKey key, boolean useCache) {
		long jobId = key.getJobId();
		// useCache chooses between a cache lookup and a direct persistence-service read for the
		// same job id, so passing false sees state that may not have reached the cache yet.
		if (key.getType().equals(InvocationRecordType.DATA_SERVICE)) {
			if (useCache) {
				return cache.getDataServiceById(jobId);	
			} else {
				return persistenceService.findDataServiceJob(jobId);
			}
		} else if (key.getType().equals(InvocationRecordType.SCHEDULE)) {
			if (useCache) {
				return cache.getScheduleById(jobId);
			} else {
				return persistenceService.findSchedule(jobId);
			}
		} else if (key.getType().equals(InvocationRecordType.LISTENER)) {
			if (useCache) {
				return cache.getEventListenerById(jobId);
			} else {
				return persistenceService.findEventListener(jobId);
			}
		} else {
			throw new UnsupportedOperationException();
		}
	}
	
	public AbstractEventListener getListenerByTaskId(Long taskId) {
		return cache.getEventListenerByTaskId(taskId);
	}
	
	public Schedule getScheduleByTaskId(Long taskId) {
		return cache.getScheduleByTaskId(taskId);
	}

	/**
	 * 
	 * @return DB server time, or local node time if DB server time cannot be obtained.
	 */
	public Instant getDBTimestamp() {
		Date date = null;
		// The persistence system clock is queried at most twice; each failure is logged only at
		// debug level.
		try {
			date = persistenceService.getDateTimeOfPersistenceSystem();
		} catch (Exception e) {
			LOG.debug("First try to get persistence system time failed", e);
			// retry once
			try {
				date = persistenceService.getDateTimeOfPersistenceSystem();
			} catch (Exception e1) {
				LOG.debug("Second try to get persistence system time failed", e1);
			}
		}
		// Covers both failed attempts and a null return; in either case the local node's current
		// time is used instead.
		if (date == null) {
			LOG.debug("Cannot obtain DB server time; using local node time;");
			date = new Date();
		}
		return DateUtils.dateToInstant(date);
	}
	
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

}
