/*
 * Maps each Schedule onto one Quartz trigger, named "trigger_" plus the schedule id, that points
 * at a single durable no-op job. The schedule id travels in the trigger's JobDataMap, and the
 * registered trigger listener is what reacts to firings. Expected order: inject the scheduler and
 * application context, call initQuartzScheduler to fetch the listener and create the no-op job,
 * then call startQuartzScheduler with the stored schedules. reschedule and unschedule keep
 * triggers in step with later edits. Without a scheduler, most methods throw
 * IllegalStateException, while getQuartzActiveTriggers, suspend, resume and shutdown just return.
 */
package com.tordarel.server.scheduling;

import com.tordarel.server.events.producers.ScheduleTriggerListener;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.impl.triggers.CronTriggerImpl;
import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.quartz.jobs.NoOpJob;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class QuartzManager implements ApplicationContextAware {

	private static Logger log = Logger.getLogger(QuartzManager.class);
	public static final String QUARTZ_MANAGER_BEAN_NAME = "quartzManager";
	
	private static final String JOB_GROUP = "group";
	private static final String NO_OP_JOB_NAME = "noOp";
	private static final String TRIGGER_GROUP = "group";
	
	private Scheduler scheduler;
	private TriggerListener triggerListener;
	private ApplicationContext applicationContext;

	/**
	 * The scheduler is optional, so this bean can exist without Quartz. That is why the other
	 * methods check for null.
	 */
	@Autowired(required=false)
	public void setQuartzScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void initQuartzScheduler() {
		if (scheduler == null) {
			throw new IllegalStateException("Quartz not set");
		}

		// The listener must be fetched before ensureNoOpJob, which reads this field. A bean of
		// another type here causes a ClassCastException.
		triggerListener = (ScheduleTriggerListener) applicationContext.getBean("scheduleEventProducerTriggerListener");
		
		// Failures inside ensureNoOpJob are only logged, whereas a failure registering the
		// listener below throws CloverServerException.
		ensureNoOpJob();

		try {
			scheduler.getListenerManager().addTriggerListener(triggerListener);
		} catch (SchedulerException e) {
			log.error("cannot init scheduling", e);
			throw new CloverServerException(e);
		}
	}

	public void startQuartzScheduler(List<Schedule> schedules) {
		if (scheduler == null) {
			throw new IllegalStateException("Quartz not set");
		}
		try {
			// The scheduler starts before triggers are added. Each schedule's failure is logged
			// and skipped, so one bad cron expression does not stop the others.
			scheduler.start();
		} catch (SchedulerException e) {
			log.error("cannot start scheduling", e);
			throw new CloverServerException(e);
		}

		for (Schedule schedule : schedules) {
			try {
				// Passing false lets a one-time schedule with fireMisfired fire immediately if its
				// due event was missed. The trigger is built before the isScheduled check, so a
				// parse error is logged even for a schedule that is already present.
				Trigger trigger = createTriggerInstance(schedule, false);
				// already scheduled, skip it
				if (isScheduled(schedule)) {
					continue;
				}
				scheduler.scheduleJob(trigger);
			} catch (ParseException e) {
				log.error("cannot init schedule " + schedule.getId(), e);
			} catch (SchedulerException e) {
				log.error("cannot init schedule " + schedule.getId(), e);
			}
		}
	}

    /**
     * Ensures that the no-op job exists in the scheduler and registers the trigger listener.
     */
	private void ensureNoOpJob() {
		if (scheduler == null) {
			throw new IllegalStateException("Quartz not set");
		}
		try {
			JobKey jobKey = new JobKey(NO_OP_JOB_NAME, JOB_GROUP);
			//create no-op job
			if (scheduler.getJobDetail(jobKey) == null) {
				// The job is durable, so it stays stored while no trigger references it. Its class
				// does nothing, because all work is done by the trigger listener.
				JobDetailImpl noOpJob = new JobDetailImpl(NO_OP_JOB_NAME, JOB_GROUP, NoOpJob.class, true, true);
				scheduler.addJob(noOpJob, true);
			}
			
			scheduler.getListenerManager().addTriggerListener(triggerListener);
		} catch (SchedulerException e) {
			log.error("cannot init scheduling", e);
		}
	}

	public void reschedule(Schedule schedule) {
		if (scheduler == null) {
			throw new IllegalStateException("Quartz not set");
		}
		try {
			if (schedule.isEnabled()) {
				// Passing true means a user edit never gets the fire-now misfire handling.
				Trigger newTrigger = createTriggerInstance(schedule, true);
				if (isScheduled(schedule)) {
					// The new trigger has the same key, because the name comes from the schedule
					// id, so it replaces the old one in place.
					scheduler.rescheduleJob(newTrigger.getKey(), newTrigger);
				} else {
					scheduler.scheduleJob(newTrigger);
				}
				
				// The next event is the trigger's first fire time after now. It can be null when
				// nothing is left to fire, for example a one-time schedule whose start has passed.
				schedule.setNextEvent(newTrigger.getFireTimeAfter(DateUtils.getCurrentTime()));
			} else {
				schedule.setNextEvent(null);
				if (isScheduled(schedule)) {
					TriggerKey triggerKey = new TriggerKey(triggerName(schedule), TRIGGER_GROUP);
					scheduler.unscheduleJob(triggerKey);
				}
			}
		} catch (SchedulerException e) {
			// Both Quartz and cron parse failures reach callers as SchedulingException with the
			// original as cause.
			throw new SchedulingException(e.getMessage(), e);
		} catch (ParseException e) {
			throw new SchedulingException(e.getMessage(), e);
		}
	}

	public void unschedule(Schedule schedule) {
		if (scheduler == null) {
			throw new IllegalStateException("Quartz not set");
		}
		try {
			if (isScheduled(schedule)) {
				TriggerKey triggerKey = new TriggerKey(triggerName(schedule), TRIGGER_GROUP);
				scheduler.unscheduleJob(triggerKey);
			}
		} catch (SchedulerException e) {
			throw new SchedulingException(e.getMessage(), e);
		}
	}

	private boolean isScheduled(Schedule schedule) throws SchedulerException {
		if (scheduler == null) {
			throw new IllegalStateException("Quartz not set");
		}
		TriggerKey triggerKey = new TriggerKey(triggerName(schedule), TRIGGER_GROUP);
		Trigger.TriggerState state = scheduler.getTriggerState(triggerKey);
		// Quartz reports NONE for an unknown key. Any other state, including paused or error,
		// counts as scheduled.
		return Trigger.TriggerState.NONE != state;
	}
	
	public List<Trigger> getQuartzActiveTriggers() {
		List<Trigger> activeTriggers = new ArrayList<>();
        if (scheduler == null) {
            return activeTriggers;
        }
        try {
        	// This matches every trigger group, not just the one this class uses.
        	GroupMatcher<TriggerKey> matcher = GroupMatcher.anyTriggerGroup();
        	for(TriggerKey triggerKey : scheduler.getTriggerKeys(matcher)) {
        		activeTriggers.add(scheduler.getTrigger(triggerKey));
        	}
            
            return activeTriggers;
        } catch (SchedulerException e) {
            throw new CloverServerException(e.getMessage(), e);
        }
    }
	
	/**
	 * Three cases are chosen in order: one-time, then fixed interval, otherwise cron. All three
	 * target the no-op job.
	 */
	public Trigger createTriggerInstance(Schedule schedule, boolean schedulingScheduleRequestedByUser) throws ParseException {

		JobDataMap jobDataMap = new JobDataMap();
		jobDataMap.put("scheduleId", schedule.getId());
		
		String triggerName = triggerName(schedule);
		String triggerGroup = TRIGGER_GROUP;
		String jobName = NO_OP_JOB_NAME;
		String jobGroup = JOB_GROUP;
		String cronExpression = null;

		Trigger newTrigger = null;

		if (schedule.isOnetime()) {
			// it is a one-time job
			
			SimpleTriggerImpl simpleTrigger = new SimpleTriggerImpl(triggerName, triggerGroup, jobName, jobGroup, schedule.getStartTime(), schedule.getStartTime(), 0, 0);
			// Start and end are both the start time, with zero repeats, so the trigger fires once.
			// By default a missed firing is rescheduled to run now.
			simpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT);
			// Worked case: with nextEvent 1000, current time 2000 and lastEvent null or 1000, the
			// trigger fires now. The last-event test uses <=, so an equal timestamp still counts
			// as not executed.
			if (schedule.isFireMisfired() && !schedulingScheduleRequestedByUser) {
					// fire misfired only if the #fireMisfired property is set to true and the schedule is not being
					// rescheduled
				if (schedule.getNextEvent() != null && schedule.getNextEvent().getTime() <= System.currentTimeMillis()
						&& (schedule.getLastEvent() == null || schedule.getLastEvent().getTime() <= schedule.getNextEvent().getTime())) {
						// schedule is due and its due event has not been executed yet
					simpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_FIRE_NOW);
				}
			}

			simpleTrigger.setDescription(schedule.getDescription());
			simpleTrigger.setJobDataMap(jobDataMap);
			newTrigger = simpleTrigger;

		} else if (schedule.isIntervalPeriodicity()) {
			// it is an periodic job with regular intervals
			
			long interval = schedule.getIntervalUnit().toMillis(schedule.getInterval());
			
			// A repeat count of -1 means repeat indefinitely, bounded only by the schedule's end
			// time.
			SimpleTriggerImpl simpleTrigger = new SimpleTriggerImpl(triggerName, triggerGroup, jobName, jobGroup, schedule.getStartTime(), schedule.getEndTime(), -1, interval);
			// Missed firings are skipped, and the trigger waits for its next regular slot.
			simpleTrigger.setMisfireInstruction(SimpleTrigger.MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT);
			simpleTrigger.setDescription(schedule.getDescription());
			simpleTrigger.setJobDataMap(jobDataMap);
			newTrigger = simpleTrigger;

		} else {
			// it is a common cron job
			
			cronExpression = schedule.getCronExpression();

			// This constructor parses the cron expression and throws ParseException when it is
			// invalid.
			CronTriggerImpl cronTrigger = new CronTriggerImpl(triggerName, triggerGroup, jobName, jobGroup, schedule.getStartTime(), schedule.getEndTime(), cronExpression);
			// Missed cron firings are dropped, not replayed.
			cronTrigger.setMisfireInstruction(CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING);
			cronTrigger.setDescription(schedule.getDescription());
			cronTrigger.setJobDataMap(jobDataMap);
			newTrigger = cronTrigger;
		}

		return newTrigger;
	}
		
	private String triggerName(Schedule schedule) {
		// isScheduled, reschedule and unschedule all rebuild the trigger key from this name, so a
		// schedule id identifies exactly one trigger.
		return "trigger_" + schedule.getId();
	}
	
	public void suspend() throws SchedulerException {
		if (scheduler == null) {
			return;
		}
		// Standby stops firing but keeps triggers; resume restarts it with start.
		scheduler.standby();
	}

	public void resume() throws SchedulerException {
		if (scheduler == null) {
			return;
		}
		scheduler.start();
	}

	public void shutdown() throws SchedulerException {
		if (scheduler == null) {
			return;
		}
		// Passing true waits for running jobs to finish before returning.
		scheduler.shutdown(true);
	}

}
