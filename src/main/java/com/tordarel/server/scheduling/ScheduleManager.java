/*
 * Manages schedules: it validates, creates, updates and deletes them through PersistenceService
 * and tells the cluster lifecycle hook about each change. Errors come back as messages inside a
 * Response rather than as exceptions. Create and update run validateSchedule before persisting. A
 * periodic schedule with no start time is given the current time, and that time is cleared again
 * if the operation fails, so the caller's object looks unchanged. The class also forwards Quartz
 * scheduler init, start, suspend and resume, maps task log statuses to schedule statuses and then
 * flushes the server cache, and triggers manual health state resets. Every collaborator arrives
 * through a @Resource setter and must be set before any method is called.
 */
package com.tordarel.server.scheduling;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.MessageFactory;
import com.tordarel.server.Msg;
import com.tordarel.server.archivator.TaskValidator;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.EntityAlreadyDeletedException;
import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.facade.api.exceptions.ScheduleAlreadyExistsException;
import com.tordarel.server.facade.api.listing.ScheduleFilter;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.healthmonitor.HealthConfigurationValidator;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.library.Library;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskHealthCheck;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.User;
import com.tordarel.server.web.gui.helpers.GuiViewHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;
import org.quartz.Trigger;

/**
 * 
 * The purpose of this class:
 * - manage schedules in the system (CRUD operations)
 * - provides access to the quartz scheduler (init, start, suspend, resume)
 * - provides schedule running status update (on ETL task status update)
 * - manually resets job health states in the health monitor
 * 
 *
 */
public class ScheduleManager {

	private static Logger log = LogManager.getLogger(ScheduleManager.class);
	
	public static final String BEAN_NAME = "scheduleManager";
	
	/**
	 * Smallest interval that validateSchedule accepts for interval schedules, so 0 or a negative
	 * value is rejected. The value is also passed as the message parameter.
	 */
	private static final long MIN_INTERVAL = 1;
	
	/**
	 * Message keys resolved by Message.createKeyMsg or MessageFactory. Keys containing _1_ receive
	 * one parameter at the call site, such as the library label or the sandbox code.
	 */
	private static final String LIBRARY_HEALTH_CHECK_NO_JOB_KEY = "MSG_LIBRARY_HEALTH_CHECK_LIBRARY_1_DOES_NOT_DECLARE_JOB";
	private static final String LIBRARY_HEALTH_CHECK_SCHEDULE_ADDED_KEY = "MSG_LIBRARY_HEALTH_CHECK_SCHEDULE_ADDED";
	private static final String LIBRARY_HEALTH_CHECK_SCHEDULE_EXISTS_KEY = "MSG_LIBRARY_HEALTH_CHECK_SCHEDULE_FOR_LIBRARY_1_ALREADY_EXISTS";
    private static final String SCHEDULE_SPECIFY_DATETIME_KEY = "MSG_SCHEDULE_SPECIFY_DATETIME";
    private static final String SCHEDULE_SPECIFY_START_KEY = "MSG_SCHEDULE_SPECIFY_START";
    private static final String SCHEDULE_SPECIFY_INTERVAL_KEY = "MSG_SCHEDULE_SPECIFY_INTERVAL";
    private static final String SCHEDULE_CRON_WRONG_FORMAT_KEY = "MSG_SCHEDULE_CRON_WRONG_FORMAT";
    private static final String SCHEDULE_DESCRIPTION_EMPTY_KEY = "MSG_SCHEDULE_DESCRIPTION_EMPTY";
    private static final String SCHEDULE_DESCRIPTION_NOT_UNIQUE_KEY = "MSG_SCHEDULE_DESCRIPTION_NOT_UNIQUE";
    private static final String SCHEDULE_NOT_FOUND_KEY = "MSG_SCHEDULE_NOT_FOUND";
	private static final String SCHEDULE_HEALTH_RESET_ERROR_KEY = "MSG_SCHEDULE_HEALTH_RESET_ERROR";
    private static final String SCHEDULE_CREATED_KEY = "MSG_SCHEDULE_CREATED";
    private static final String SCHEDULE_NOT_CREATED_KEY = "MSG_SCHEDULE_NOT_CREATED";
    private static final String SCHEDULE_UPDATED_KEY = "MSG_SCHEDULE_UPDATED";
    private static final String SCHEDULE_DELETED_KEY = "MSG_SCHEDULE_DELETED";
    private static final String SCHEDULE_NOT_DELETED_KEY = "MSG_SCHEDULE_NOT_DELETED";
    private static final String TRIGGER_NOT_INITED_KEY = "MSG_TRIGGER_NOT_INITED";
    private static final String SCHEDULE_END_BEFORE_START_KEY = "MSG_SCHEDULE_END_BEFORE_START";
    
    /**
     * Info keys returned by suspend and resume. Unlike the CRUD keys, these never pair with an
     * error key, because scheduler failures propagate as exceptions.
     */
    private static final String SCHEDULING_SUSPENDED_KEY = "MSG_SCHEDULING_SUSPENDED";
    private static final String SCHEDULING_RESUMED_KEY = "MSG_SCHEDULING_RESUMED";
    private static final String SCHEDULE_ALREADY_DELETED_KEY = "MSG_SCHEDULE_ALREADY_DELETED";
	
    /**
     * Handles both database work and Quartz trigger work: updateSchedule takes a flag for the
     * trigger, and the scheduler init and start calls go through it.
     */
    private PersistenceService persistenceService;
    
    private QuartzManager quartzManager;
    
    private TaskValidator taskValidator;

    private HealthMonitor healthMonitor;
    
    private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
    
    private HealthConfigurationValidator healthConfigurationValidator;

    private ServerEventNotificator notificator;
    
    /**
     * Read by getCachedScheduleById and flushed by handleScheduledTaskStatusChanged after each
     * status write.
     */
    private transient Cache serverCache;
    
    /**
     * Sequence: build the health configuration, default the start time, validate, persist, notify
     * the cluster, then run a second updateSchedule pass with false, which leaves the Quartz
     * trigger untouched. The bean is set on validation failure, or after a second pass that does
     * not report the schedule as deleted.
     */
    public Response<Schedule> createSchedule(Schedule schedule) {
    	Response<Schedule> r = new Response<Schedule>();

    	// create health configuration
    	HealthConfigurationCreator.create(schedule, null);
    	
		// Remembers whether the start time was defaulted here, so only that defaulted value is
		// cleared on failure and a user-supplied time is left alone.
		boolean changedStartTime = initStartTime(schedule);
    	
    	r.addMessages(validateSchedule(schedule));
    	// On validation errors the input itself becomes the bean so the caller can show it again.
    	// Nothing has been persisted at this point.
    	if (r.isError()) {
    		r.setBean(schedule);
    		if (changedStartTime) {
    		    schedule.setStartTime(null);
    		}
    		return r;
    	}

    	Schedule plainSchedule = null;
    	try {
    		// If created() throws after the insert succeeded, plainSchedule is already set. The
    		// response then carries NOT_CREATED and the second pass below still runs.
    		plainSchedule = persistenceService.createSchedule(schedule);
    		r.addMessages(clusterDelegatingLifecycleAware.created(schedule));
		} catch (Exception e) {
			r.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_NOT_CREATED_KEY, e));
			if (changedStartTime) {
                schedule.setStartTime(null);
			}
		}
    	
    	// plainSchedule stays null only when createSchedule itself threw.
    	if (plainSchedule != null) {
    		Schedule updatedSchedule = plainSchedule;
    		try {
    			updatedSchedule = persistenceService.updateSchedule(plainSchedule, false);
    		} catch (EntityAlreadyDeletedException e) {
    			// the schedule has already been deleted
    			log.debug("The schedule {} has already been deleted", plainSchedule);
    			r.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_ALREADY_DELETED_KEY).addParam(plainSchedule));
    			updatedSchedule = null;
    		} catch (Exception e) {
    			// updatedSchedule keeps plainSchedule here, so the response holds this error, the
    			// CREATED info and the plain bean together.
    			r.addMessage(Message.createKeyMsg(Response.MessageType.error, TRIGGER_NOT_INITED_KEY, e));
    		}
    		if (updatedSchedule != null) {
    			r.addMessage(Message.createKeyMsg(Response.MessageType.info, SCHEDULE_CREATED_KEY));
    			r.setBean(updatedSchedule);
    		}
		}

    	return r;
    }
    
    
    /**
     * Requires the library to declare a health-check job. It builds the schedule, runs the full
     * createSchedule path, and on success links the created schedule into the passed library's
     * sandbox and health-check id.
     */
    public Response<Library> createHealthCheckSchedule(User owner, Library library) {
		Response<Library> response = new Response<Library>();
	    
		// Returns early with only an error and no bean.
		if (!library.hasHealthCheckJob()) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, LIBRARY_HEALTH_CHECK_NO_JOB_KEY).addParam(library.getLongLabel()));
			return response;
		}
		
	    try {
			Schedule schedule = buildHealthCheckSchedule(owner, library);
		    Response<Schedule> r = createSchedule(schedule);
		    // Copies createSchedule's errors and leaves the library's links untouched.
		    if (r.isError()) {
				response.addMessages(r.getMessages());
			} else {
				Schedule createdSchedule = r.getBean();
				// set the link to the schedule
				library.getSandbox().setHealthCheckSchedule(createdSchedule);
				library.getHealthCheck().setHealthCheckScheduleId(createdSchedule.getLongId());
				response.setBean(library);
				response.addMessage(Message.createKeyMsg(Response.MessageType.info, LIBRARY_HEALTH_CHECK_SCHEDULE_ADDED_KEY)
						.addParam(schedule.getDescription()));
			}
		} catch (Exception e) {
			// Catches exceptions that createSchedule does not turn into messages, for example from
			// building the schedule. They are logged and returned as a plain text message.
			final String msg = "Cannot create a health check schedule.";
			log.error(msg, e);
			response.addMessage(Message.createTextMsg(Response.MessageType.error, msg, e));
		}
		
		return response; 
	}
	
	/**
	 * Builds a health-check schedule.
	 * The schedule is enabled based on library status.
	 */
	private static Schedule buildHealthCheckSchedule(User owner, Library library) {
		// A repeating 24-hour interval schedule starting now, so initStartTime leaves it as is. It
		// is enabled only if the library is. Because the task is a TaskHealthCheck,
		// validateSchedule's one-per-sandbox check applies to it.
		Schedule schedule = new Schedule();
		schedule.setDescription("Health Check Schedule for " + library.getLongLabel());
		schedule.setEnabled(library.isEnabled());
		schedule.setStartTime(new Date());
		schedule.setOwner(owner);
		schedule.setOnetime(false);
		schedule.setIntervalPeriodicity(true);
		schedule.setIntervalUnit(TimeUnit.HOURS);
		schedule.setInterval(24);
		schedule.setFireMisfired(true); // launch the job immediately if it was misfired
		TaskHealthCheck task = new TaskHealthCheck();
		task.setSandbox(library.getSandbox());
		task.setJobFile(library.getHealthCheck().getPath());
		schedule.setTask(task);
		
		return schedule;
	}
	
    /**
     * The DELETED info is added before deleted() is called. If that call throws, the response
     * holds both DELETED and NOT_DELETED.
     */
    public Response<Object> deleteSchedule(Schedule schedule) {
    	Response<Object> r = new Response<Object>();
    	try {
    		persistenceService.deleteSchedule(schedule);
    		r.addMessage(Message.createKeyMsg(Response.MessageType.info, SCHEDULE_DELETED_KEY));
    		r.addMessages(clusterDelegatingLifecycleAware.deleted(schedule));
    	} catch (Exception e) {
    		r.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_NOT_DELETED_KEY, e));
    	}
		return r;
    }
    
    /**
     * Reads from the cache without a database query. Status changes reach it because
     * handleScheduledTaskStatusChanged resets the cache.
     */
    public Schedule getCachedScheduleById(Long id) {
    	return serverCache.getScheduleById(id);
    }
    
    /**
     * If the start time of a periodic schedule is not set, sets it to the current date.
     * Returns true if the start time was changed.
     */
    private boolean initStartTime(Schedule schedule) {
		boolean changed = false;
    	// One-time schedules are skipped because their start time is the fire time.
    	// validateSchedule reports SPECIFY_DATETIME instead of a default being invented.
    	if (!schedule.isOnetime() && schedule.getStartTime() == null) {
			schedule.setStartTime(new Date());
			changed = true;
		}
		return changed;
	}


	/**
	 * The full user update path: it validates and also updates the trigger in Quartz.
	 */
	public Response<Schedule> updateSchedule(Schedule schedule) {
    	
		return doUpdateSchedule(schedule, true, true);
    }
    
    /**
	 * Updates schedule to DB. "updateTriggerInQuartz" is passed on to the persistence service
	 * and decides whether the trigger in Quartz is updated as well.
	 */
	Response<Schedule> doUpdateSchedule(Schedule schedule, boolean updateTriggerInQuartz, boolean validate) {
    	// The bean starts as the input, so the caller gets the schedule back even when validation
    	// fails and persistence is skipped.
    	Response<Schedule> r = new Response<Schedule>(schedule);
    	boolean resetTime = false;
		// Cleared when the schedule was deleted meanwhile. The defaulted start time is then kept,
		// as the reset below requires this flag.
		boolean scheduleExisted = true;
		
    	// set startTime if it is empty
    	if (initStartTime(schedule)) {
    		resetTime = true;
    	}
    	
    	if (validate) {
    		r.addMessages(validateSchedule(schedule));
    	}
    	
    	// With validate false, nothing can have set the error type yet, so this always proceeds to
    	// persistence.
    	if (r.getType() != Response.ResponseType.error) {
    		try {
    			// The old state must be loaded before updateSchedule overwrites it, so the
    			// TriggerHealthEvent receives both the previous and the new versions.
    			Schedule existingSchedule = persistenceService.findSchedule(schedule.getId());
    			r.setBean(persistenceService.updateSchedule(schedule, updateTriggerInQuartz));
    			r.addMessages(clusterDelegatingLifecycleAware.updated(schedule));
    			
    			// notify listeners about the modified schedule
        		sendEvent(new TriggerHealthEvent(existingSchedule, schedule));
    			
    			r.addMessage(Message.createKeyMsg(Response.MessageType.info, SCHEDULE_UPDATED_KEY));
			} catch (EntityAlreadyDeletedException e) {
				// the schedule has already been deleted
				log.debug("The schedule {} has already been deleted", schedule);
				r.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_ALREADY_DELETED_KEY).addParam(schedule));
				scheduleExisted = false;
			} catch (Exception e) {
				r.addMessage(Message.createKeyMsg(Response.MessageType.error, TRIGGER_NOT_INITED_KEY, e));
			}
    	}
    	
    	// Example: a periodic schedule with no start time and an empty description gets "now" from
    	// initStartTime, fails validation, and gets its start time reset to null here.
    	if (r.getType() == Response.ResponseType.error && scheduleExisted && resetTime) {
    		// do not forget to reset time
    		schedule.setStartTime(null);
    	}
    	
		return r;
	}

	private void sendEvent(TriggerHealthEvent scheduleEvent) {
		notificator.notifyListeners(scheduleEvent);
	}
	
	public Response<Void> validateSchedule(Schedule schedule) {
		return validateSchedule(schedule, Optional.empty());
	}
	
	/**
	 * Collects every failure instead of stopping at the first. Checks run in this order:
	 * health-check uniqueness, description, timing fields, end versus start, the task validator,
	 * then the health configuration.
	 */
	public Response<Void> validateSchedule(Schedule schedule, Optional<Library> additionalLibrary) {
	
		Response<Void> response = new Response<Void>();

	    // Check there is only one Health Check Task Schedule per library
		Task task = schedule.getTask();
		// Looks for other schedules with the same task type and sandbox. The schedule's own id is
		// excluded so that re-saving an existing health-check schedule does not match itself.
		if (task instanceof TaskHealthCheck) {
			ScheduleFilter filterSchedule = new ScheduleFilter();
			filterSchedule.setTaskTypeLike(task.getTaskType().name());
			filterSchedule.setTaskSandbox(task.getSandbox());
			filterSchedule.setIdsNotIn(List.of(schedule.getId()));
			List<Schedule> scheduleListFound = persistenceService.findScheduleList(filterSchedule);
			if (!scheduleListFound.isEmpty()) {
				response.addMessage(MessageFactory.createError(ScheduleAlreadyExistsException::new, LIBRARY_HEALTH_CHECK_SCHEDULE_EXISTS_KEY, task.getSandboxCode()));
			}
		}
    	
		// Check schedule description for uniqueness
    	String description = schedule.getDescription();
    	// An empty description skips the uniqueness query.
    	if (StringUtils.isEmpty(description)) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_DESCRIPTION_EMPTY_KEY));
    	} else {
    		ScheduleFilter filter = new ScheduleFilter();
    		filter.setDescription(description);
    		// The own id is excluded so that updating a schedule without renaming it is not
    		// reported as a duplicate.
    		filter.setIdsNotIn(Collections.singletonList(schedule.getId()));
    		List<Schedule> scheduleListFound = persistenceService.findScheduleList(filter);
    		if (!scheduleListFound.isEmpty()) {
    			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_DESCRIPTION_NOT_UNIQUE_KEY).
    					addParam(schedule.getDescription()));
    		}
    	}
    	
    	// There are three modes: one-time, interval, and otherwise cron. Each mode requires a
    	// start time.
    	if (schedule.isOnetime()) {
    		if (schedule.getStartTime() == null) {
    			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_SPECIFY_DATETIME_KEY));
    		}
    	} else if (schedule.isIntervalPeriodicity()) {
    		if (schedule.getStartTime() == null) {
    			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_SPECIFY_START_KEY));
    		}
    		// Example: an interval of 0 fails because 0 < MIN_INTERVAL (1).
    		if (schedule.getInterval() < MIN_INTERVAL) {
    			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_SPECIFY_INTERVAL_KEY).addParam(MIN_INTERVAL));
    		}
    	} else {
    		if (schedule.getStartTime() == null) {
    			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_SPECIFY_START_KEY));
    		}
            // Cron syntax is checked by building a trigger instance. The ParseException text
            // becomes the message parameter.
            try {
    			quartzManager.createTriggerInstance(schedule, true);
    		} catch (ParseException e) {
    			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_CRON_WRONG_FORMAT_KEY).addParam(e.getMessage()));
    		}
    	}
    	
    	// Only a strictly earlier end is rejected. An end equal to the start passes.
    	if (schedule.getStartTime() != null && schedule.getEndTime() != null
    			&& schedule.getStartTime().getTime() > schedule.getEndTime().getTime()) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_END_BEFORE_START_KEY));
    	}
    	
    	// The optional library is forwarded so the task can be checked against a library outside
    	// the persisted set.
    	response.addMessages(taskValidator.validate(schedule.getOwner(), task, additionalLibrary));
    	
    	response.addMessages(healthConfigurationValidator.validate(schedule.getHealthConfiguration()));
		
    	return response;
    }
    
	
	/**
	 * Wraps schedule to support additional properties (description and last error message).
	 * 
	 * @param schedule to wrap
	 * @return wrapped schedule
	 */
	public TriggerWrapper wrap(Schedule schedule) {
		// The name and last error are computed at wrap time and are not refreshed afterwards.
		TriggerWrapper triggerWrapper = new TriggerWrapper(schedule);
		
        triggerWrapper.setName(getTriggerDescription(schedule));
        triggerWrapper.setErrorMessage(getScheduleLastErrorMessage(schedule));
        
		return triggerWrapper;
	}

	public void initQuartzScheduler() {
		persistenceService.initQuartzScheduler();
    }
    
    /**
     * Only enabled schedules are handed to the scheduler start.
     */
    public void startQuartzScheduler() {
		
    	ScheduleFilter filter = new ScheduleFilter();
		filter.setEnabled(true);
		List<Schedule> schedules = persistenceService.findScheduleList(filter);
    	persistenceService.startQuartzScheduler(schedules);
    }
    
    /**
     * SchedulerException propagates to the caller. Only success is reported through the Response.
     */
    public Response<Object> suspend() throws SchedulerException {
    	quartzManager.suspend();
    	Response<Object> response = new Response<Object>();
    	response.addMessage(Message.createKeyMsg(Response.MessageType.info, SCHEDULING_SUSPENDED_KEY));
    	return response;
    }
    
    public Response<Object> resume() throws SchedulerException {
    	quartzManager.resume();
    	Response<Object> response = new Response<Object>();
    	response.addMessage(Message.createKeyMsg(Response.MessageType.info, SCHEDULING_RESUMED_KEY));
    	return response;
    }
	
	public List<Trigger> getQuartzActiveTriggers() {
		return persistenceService.getQuartzActiveTriggers();
	}
	
	/** 
	 * Updates schedule's status in DB according to the status of its scheduled task. 
	 */
	public void handleScheduledTaskStatusChanged(long scheduleId, TaskLog.Status status, String statusMessage) {
		// RUNNING maps to RUNNING, FINISHED_OK to WORKING, and ERROR or UNKNOWN to FAILING. Any
		// other task status leaves null, which is passed on as is.
		Schedule.Status schedulingStatus = null;
		if (TaskLog.Status.RUNNING == status) {
			schedulingStatus = Schedule.Status.RUNNING;
		} else if (TaskLog.Status.FINISHED_OK == status) {
			schedulingStatus = Schedule.Status.WORKING;
		} else if (TaskLog.Status.ERROR == status || TaskLog.Status.UNKNOWN == status) {
			schedulingStatus = Schedule.Status.FAILING;
		}
		
		persistenceService.updateScheduleStatus(scheduleId, schedulingStatus, statusMessage);
		// Flushed after the database write so that getCachedScheduleById reflects the new status.
		serverCache.resetSchedulesCache(true);
	}
	
	/**
	 * Resets the monitor state first, then reloads the schedule to return its new state. A missing
	 * schedule gives NOT_FOUND, and an exception from either step gives HEALTH_RESET_ERROR.
	 */
	public Response<Schedule> resetJobHealthStatus(long scheduleId, User user) {
		Response<Schedule> response = new Response<Schedule>();
		
		try {
			healthMonitor.manualStateReset(TriggerKey.createSchedule(scheduleId), user);
			// Return the state of the reset schedule.
			Schedule schedule = persistenceService.findSchedule(scheduleId);
			if (schedule == null) {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_NOT_FOUND_KEY));
				return response;
			} else {
				response.setBean(schedule);
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, SCHEDULE_HEALTH_RESET_ERROR_KEY, e));
		}
		return response;
	}

	/**
	 * One-time schedules give a label plus the start time formatted with the localized
	 * datetime_format in the default time zone. Interval schedules build a unit key from the enum,
	 * for example schedule_unit_HOURS for TimeUnit.HOURS. Cron schedules use the GUI helper's
	 * description.
	 */
	public String getTriggerDescription(Schedule schedule) {
	    StringBuilder sb = new StringBuilder();
	    if (schedule.isOnetime()) {
	        sb.append(Msg.getMsg("label_schedule_onetimeon")).append(" ");
	        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(Msg.getMsg("datetime_format"));
	        sb.append(schedule.getStartTime().toInstant().atZone(TimeZone.getDefault().toZoneId()).format(formatter));
	    } else if (schedule.isIntervalPeriodicity()) {
	        sb.append(Msg.getMsg("label_schedule_every")).append(" ").append(schedule.getInterval()).append(" ")
	                .append(Msg.getMsg("schedule_unit_" + schedule.getIntervalUnit().toString()));
	    } else {
	        sb.append(GuiViewHelper.getCronExpressionDescription(schedule.getCronExpression()));
	    }
	    return sb.toString();
	}

    /**
     * Queries ERROR logs of the schedule's task, ordered by id, taking only the first row (offset
     * 0, limit 1).
     */
    public Optional<String> getScheduleLastErrorMessage(Schedule schedule) {
        
        TaskLogFilter errorFilter = new TaskLogFilter();
        errorFilter.setTaskIds(Arrays.asList(new Long[]{schedule.getTask().getId()}));
        errorFilter.setStatuses(new TaskLog.Status[]{TaskLog.Status.ERROR});
        // When a reset time is set, only errors logged from that moment on count, so a health
        // reset hides older failures.
        if (schedule.getResetTime() != null) {
            errorFilter.setDateFrom(DateUtils.instantToDate(schedule.getResetTime()));
        }
        
        List<TaskLog> errorLogs = persistenceService.findTaskLogs(errorFilter, new TaskLogOrder(TaskLogOrder.OrderBy.id, true), 0, 1);

        // A found log with a null result still yields an empty Optional.
        if (!errorLogs.isEmpty()) {
            return Optional.ofNullable(errorLogs.get(0).getResult());
        //null can happen in some scenarios
        } else if (com.tordarel.server.persistent.Trigger.State.FAILING == schedule.getState() || schedule.hasWarning()){
            // Without a matching log, a failing or warning schedule gets a fixed fallback text so
            // the view still shows an error.
            return Optional.of("Unknown error. Could not find error details, records were probably already cleaned up.");
        } else {
            return Optional.ofNullable(null);
        }
    }
	
    /**
     * @param schedule The schedule with updated alerts and notifications
     * @param user The user making the update, passed to the manual state reset in health monitor
     * @return A response based on the result of updating the schedule.
     */
	public Response<Schedule> updateAlertsAndNotification(Schedule schedule, User user) {
		// Validates only the health configuration. It then updates without full validation and
		// without touching the Quartz trigger, and resets the health state. On success the reset's
		// response is returned, so the update's own messages are dropped.
		Response<?> alertsResponse = healthConfigurationValidator.validate(schedule.getHealthConfiguration());
		if (!alertsResponse.isOk()) {
			Response<Schedule> response = new Response<Schedule>();
			response.addMessages(alertsResponse);
			return response;
		}
		
		Response<Schedule> updateResponse = doUpdateSchedule(schedule, false, false);
		if (updateResponse.isOk()) {
			return resetJobHealthStatus(schedule.getId(), user);
		} else {
			return updateResponse;
		}
	}

	/**
	 * Each setter is called by container injection. No method checks for a missing collaborator.
	 */
	@Resource
	public void setQuartzManager(QuartzManager quartzManager) {
		this.quartzManager = quartzManager;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}


	@Resource
	public void setTaskValidator(TaskValidator taskValidator) {
		this.taskValidator = taskValidator;
	}


	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}


	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}


	@Resource
	public void setHealthConfigurationValidator(HealthConfigurationValidator healthConfigurationValidator) {
		this.healthConfigurationValidator = healthConfigurationValidator;
	}


	@Resource
	public void setNotificator(ServerEventNotificator notificator) {
		this.notificator = notificator;
	}


	@Resource
	public void setCache(Cache serverCache) {
		this.serverCache = serverCache;
	}
}
