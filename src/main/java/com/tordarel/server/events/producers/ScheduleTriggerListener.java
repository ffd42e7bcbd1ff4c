/*
 * Bridges Quartz trigger callbacks to schedule events. When a trigger whose job data holds a
 * scheduleId fires or misfires, the trigger values are captured on the Quartz thread and the rest
 * is handed to the thread pool; other triggers are ignored. The pooled task loads the Schedule and
 * applies the license check on a fire or the misfire policy on a misfire, then
 * updateScheduleAndFire marks the schedule running, stamps the event times, persists it and starts
 * the schedule event. fireScheduleEventAndUpdateScheduleState runs the same update directly for
 * callers outside Quartz, leaving the next event time unchanged.
 */
package com.tordarel.server.events.producers;

import com.tordarel.server.MessageFactory;
import com.tordarel.server.dao.EntityAlreadyDeletedException;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Date;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.listeners.TriggerListenerSupport;
import org.springframework.core.task.TaskExecutor;

/**
 * Quartz trigger listener which fires schedule events.
 */
public class ScheduleTriggerListener extends TriggerListenerSupport {

	public static final String SCHEDULE_PRODUCER_NAME = "scheduleEventProducerTriggerListener";
	
	private static Logger LOG = LogManager.getLogger(ScheduleTriggerListener.class);

	private static final String ALREADY_DELETED_MSG = "MSG_SCHEDULE_ALREADY_DELETED";
	private static final String WITHOUT_NAME_MSG = "MSG_SCHEDULE_WITHOUT_NAME";

	/** Injected data access service */
	private PersistenceService persistenceService;

	private ServerEventCreator eventCreator;

	private ServerLicenseManager licenseManager;

	private TaskExecutor threadPool;

	@Override
	public String getName() {
		return ScheduleTriggerListener.class.getName();
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext context) {
		// Check if the trigger is related to event schedule
		if (trigger.getJobDataMap().containsKey("scheduleId")) {
			// Values are copied into finals now so the pooled task does not read the Trigger
			// later.
			final long scheduleId = trigger.getJobDataMap().getLongValue("scheduleId");
			final String triggerCalendar = trigger.getCalendarName();
			// The next fire time after this moment becomes the schedule's next event; Quartz gives
			// null when the trigger will not fire again.
			final Date nextFireTime = trigger.getFireTimeAfter(new Date());
			final String triggerTxt = trigger.toString();
			// update the schedule on a separate thread
			threadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					fireScheduledTrigger(scheduleId, triggerTxt, triggerCalendar, nextFireTime);
				}
			});
		}
	}

	/**
	 * Runs on the caller's thread with no license check. An unknown id yields a not-found error
	 * and no bean; otherwise the response comes from updateScheduleAndFire with the stored next
	 * event left alone.
	 */
	public Response<Schedule> fireScheduleEventAndUpdateScheduleState(long scheduleId, boolean manual) {
		Schedule schedule = persistenceService.findSchedule(scheduleId);
		Response<Schedule> response;
		if (schedule == null) {
			response = new Response<Schedule>();
			response.addMessage(MessageFactory.createErrorNotFound(WITHOUT_NAME_MSG));
		} else {
			response = updateScheduleAndFire(schedule, false, null, manual);
		}
		return response;
	}
	

	@Override
	public void triggerMisfired(Trigger trigger) {
		// Check if the trigger is related to event schedule
		if (trigger.getJobDataMap().containsKey("scheduleId")) {
			final long scheduleId = trigger.getJobDataMap().getLongValue("scheduleId");
			final String triggerCalendar = trigger.getCalendarName();
			final Date nextFireTime = trigger.getFireTimeAfter(new Date());
			final String triggerTxt = trigger.toString();
			// update the schedule on a separate thread
			threadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					handleMisfire(scheduleId, triggerTxt, triggerCalendar, nextFireTime);
				}
			});
		}
	}

	/**
	 * Fires only when misfire firing is enabled and the stored next event lies strictly after the
	 * last event and before now, that is, an expected run that never happened. For example last
	 * 1000 ms, next 2000 ms, now 2500 ms fires; last 2000 ms, next 2000 ms does not. A missing
	 * last event counts as 0. No license check is made on this path.
	 */
	private void handleMisfire(long scheduleId, String triggerTxt, String triggerCalendar, Date nextFireTime) {
		Schedule schedule = persistenceService.findSchedule(scheduleId);
		if (schedule == null) {
			LOG.warn("Trigger "+triggerTxt +" refers to unknown scheduleId " + scheduleId);
			return;
		}
		
		if (schedule.isFireMisfired()) {
			Date lastEvent = schedule.getLastEvent();
			Date nextEvent = schedule.getNextEvent();

			long lastEventMs = (lastEvent != null ? lastEvent.getTime() : 0);
			
			if (nextEvent != null) {
				final long nextEventMs = nextEvent.getTime();
				final long now = System.currentTimeMillis();
				if (lastEventMs < nextEventMs && nextEventMs < now) {
					// runs possible new event
					if (LOG.isDebugEnabled()) {
						LOG.debug("Misfired trigger; create event NOW "+ triggerCalendar + " schedule: " + schedule.getDescription());
					}
					updateScheduleAndFire(schedule, true, nextFireTime, false);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Misfired trigger; old one? "+ triggerCalendar + " schedule: " + schedule.getDescription());
					}
				}
			} else {
				// With no stored next event nothing is fired; only the log message differs for
				// one-time schedules.
				if (schedule.isOnetime()) {
					LOG.info("Onetime schedule; avoiding; event triggered:"+lastEvent+" trigger name: " + triggerCalendar + " schedule: " + schedule.getDescription());
				} else {
					LOG.info("Misfired trigger; no next event expected? "+ triggerCalendar + " schedule: " + schedule.getDescription());
				} 
			}
		} else {
			LOG.info("Misfired trigger; ignoring it; "+ triggerCalendar + " schedule: " + schedule.getDescription());
		}
	}

	private void fireScheduledTrigger(long scheduleId, String triggerTxt, String triggerCalendar, Date nextFireTime) {
		// Either way the event is skipped when isScheduling is false; whether a license is loaded
		// only decides between a debug and a warning log. An unloaded license with scheduling
		// allowed still proceeds.
		if (licenseManager.isLicenseLoaded()) { 
			if (!licenseManager.isScheduling()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Scheduling is not allowed. Event will not be triggered.");
				}
				return;
			}
		} else if (!licenseManager.isScheduling()) {
			LOG.warn("Scheduling is not allowed. Check whether the license is loaded properly.");
			return;
		}
		
		Schedule schedule = persistenceService.findSchedule(scheduleId);
		if (schedule != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Trigger fired; "+ triggerCalendar + " schedule: " + schedule.getDescription());
			}
			updateScheduleAndFire(schedule, true, nextFireTime, false);
		} else {
			LOG.warn("Trigger "+triggerTxt +" refers to unknown scheduleId " + scheduleId);
		}
	}
	
	/**
	 * Updates the schedule in memory before persisting, and starts the event only after the update
	 * succeeds, so a schedule deleted meanwhile raises EntityAlreadyDeletedException and no event
	 * starts. The event gets schedule.createCopy() while the response bean is the persisted
	 * instance. With updateNextEvent true and a null nextEvent, the stored next event is cleared.
	 */
	private Response<Schedule> updateScheduleAndFire(Schedule schedule, boolean updateNextEvent, Date nextEvent, boolean manual) {
		Response<Schedule> response = new Response<Schedule>();
		schedule.setStatus(Schedule.Status.RUNNING);
		schedule.setLastTaskLogResult(null);
		schedule.setLastEvent(new Date());
		if (updateNextEvent) {
			schedule.setNextEvent(nextEvent);
		}
		try {
			persistenceService.updateSchedule(schedule, false);
			eventCreator.startEventSchedule(schedule.createCopy(), manual);
			response.setBean(schedule);
		} catch (EntityAlreadyDeletedException ce) {
			LOG.debug("The schedule {} has already been deleted", schedule);
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, ALREADY_DELETED_MSG).addParam(schedule));
		}
		return response;
	}

	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator creator) {
		this.eventCreator = creator;
	}

	@Resource
	public void setLi(ServerLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	@Resource(name="threadPool")
	public void setThreadPool(TaskExecutor threadPool) {
		this.threadPool = threadPool;
	}
}
