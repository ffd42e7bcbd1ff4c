/*
 * Builds every kind of server event from domain objects (jobs, schedules, listeners, sandbox
 * files, users, groups, logins and license reloads) and hands them to the injected
 * ServerEventNotificator through dispatchEvents. Job events go through createJobEvent, which picks
 * the graph, jobflow or wrangler event class from the job type and maps a generic event type to
 * that class's own type; the caller then copies properties, dictionary, command, run record and
 * user from the job. Listener events are built around the cached copy of the listener found by id.
 * Both the notificator and the cache must be injected before the public methods are called.
 */
package com.tordarel.server.events;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.events.types.AbstractServerEvent;
import com.tordarel.server.events.types.GraphServerEvent;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.events.types.JobflowServerEvent;
import com.tordarel.server.events.types.ListenerTaskEvent;
import com.tordarel.server.events.types.ReloadLicenseServerEvent;
import com.tordarel.server.events.types.SandboxFileChangedEvent;
import com.tordarel.server.events.types.SandboxFileChangedEvent.SandboxFileChangedEventType;
import com.tordarel.server.events.types.ScheduleServerEvent;
import com.tordarel.server.events.types.ScheduleServerEvent.ScheduleEventType;
import com.tordarel.server.events.types.UserChangedEvent;
import com.tordarel.server.events.types.UserGroupChangedEvent;
import com.tordarel.server.events.types.UserLockoutEvent;
import com.tordarel.server.events.types.UserLockoutEvent.UserLockoutEventType;
import com.tordarel.server.events.types.UserLoginEvent;
import com.tordarel.server.events.types.UserLoginEvent.UserLoginEventType;
import com.tordarel.server.events.types.WranglerJobServerEvent;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.job.AbstractRuntimeEnvironment;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.persistent.enums.GenericJobEventType;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.utils.JobEventTypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.JobType;

/**
 * This class is responsible for creation of all server events and their forwarding to {@link ServerEventNotificator} for
 * further dispatching.
 */
public class ServerEventCreator {

	public static final String serverEventCreatorBeanName = "serverEventCreator";

	private static Logger log = Logger.getLogger(ServerEventCreator.class);

	/**
	 * Receives every created event; set through the injected setter.
	 */
	private ServerEventNotificator serverEventNotificator;

	/**
	 * Used only by findListener to resolve listeners by id.
	 */
	private Cache cache;

	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventReciever) {
		this.serverEventNotificator = serverEventReciever;
	}

	/**
	 * The schedule's owner becomes the event user and its description the triggered-by name;
	 * isServerNode is passed straight to the event.
	 */
	private void notifyScheduleEvent(Schedule schedule, ScheduleEventType eventType, boolean isServerNode) {
		ScheduleServerEvent event = new ScheduleServerEvent(eventType, isServerNode);
		event.setSchedule(schedule);
		event.setUser(schedule.getOwner());
		event.setTriggeredByName(schedule.getDescription());
		dispatchEvents(event);
	}

	/**
	 * Shared by finished, started, error, aborted and unknown events; extra properties are copied
	 * only when the environment is a TransformationJob, and the final dictionary only when it is
	 * an AbstractRuntimeEnvironment, so other environments get events without them.
	 */
	private void notifyJobEvent(IRuntimeEnvironment jobEnvironment, GenericJobEventType genericJobEventType) {
		JobServerEvent jobEvent = createJobEvent(jobEnvironment.getJobType(), genericJobEventType);

		if (jobEnvironment instanceof TransformationJob) {
			jobEvent.setPropertiesOfSourceGraph(((TransformationJob) jobEnvironment).getProperties());
		}
		if (jobEnvironment instanceof AbstractRuntimeEnvironment) {
			jobEvent.setDictionaryContent(((AbstractRuntimeEnvironment) jobEnvironment).getFinalDictionary());
		}
		jobEvent.setJobExecutionCommand(jobEnvironment.getJobExecutionCommand());
		jobEvent.setRunRecord(jobEnvironment.getRunRecord());
		jobEvent.setUser(jobEnvironment.getUser());

		dispatchEvents(jobEvent);
	}

	// creates the correct job event based on the execution type
	private JobServerEvent createJobEvent(JobType type, JobEventType eventType) {
		// Null checks come first so a missing type fails with a clear message rather than inside
		// the type tests.
		if (type == null) {
			throw new NullPointerException("createEvent: execution type cannot be null");
		}
		if (eventType == null) {
			throw new NullPointerException("createEvent: event type cannot be null");
		}
		// Jobflow is tested before graph, so a type answering true to both produces a jobflow
		// event; a type matching none throws IllegalStateException.
		if (type.isJobflow()) {
			return new JobflowServerEvent(JobEventTypeUtils.getJobflowEventType(eventType));
		} else if (type.isGraph()) {
			return new GraphServerEvent(JobEventTypeUtils.getGraphEventType(eventType));
		} else if (type.isWranglerJob()) {
			return new WranglerJobServerEvent(JobEventTypeUtils.getWranglerJobEventType(eventType));
		} else {
			throw new IllegalStateException("Cannot create event, unknown job type: " + type);
		}
	}

	/**
	 * Dispatches one or more events
	 * 
	 * @param events
	 *            the event or events to dispatch
	 */
	private void dispatchEvents(AbstractServerEvent... events) {
		// The list is built for the message only when debug logging is on, avoiding the string
		// cost otherwise.
		if (log.isDebugEnabled()) {
			log.debug("events created " + Arrays.asList(events));
		}
		// All passed events go to the notificator in one call.
		serverEventNotificator.notifyListeners(events);
	}

	/**
	 * Unlike notifyJobEvent this takes the dictionary and properties directly from the
	 * TransformationJob, adds the timeout value and does not set the execution command.
	 */
	public void startEventGraphTimeout(TransformationJob job, int timeout) {
		JobServerEvent jobEvent = createJobEvent(job.getJobType(), GenericJobEventType.TIMEOUT);
		jobEvent.setPropertiesOfSourceGraph(job.getProperties());
		jobEvent.setRunRecord(job.getRunRecord());
		jobEvent.setUser(job.getUser());
		jobEvent.setDictionaryContent(job.getFinalDictionary());
		jobEvent.setTimeout(timeout);

		dispatchEvents(jobEvent);
	}

	public void startEventJobFinished(IRuntimeEnvironment jobEnvironment) {
		notifyJobEvent(jobEnvironment, GenericJobEventType.FINISHED);
	}

	public void startEventJobStarted(TransformationJob job) {
		notifyJobEvent(job, GenericJobEventType.STARTED);
	}

	public void startEventJobError(IRuntimeEnvironment jobEnvironment) {
		notifyJobEvent(jobEnvironment, GenericJobEventType.ERROR);
	}

	public void startEventJobAborted(IRuntimeEnvironment jobEnvironment) {
		notifyJobEvent(jobEnvironment, GenericJobEventType.ABORTED);
	}

	public void startEventJobUnknown(IRuntimeEnvironment jobEnvironment) {
		notifyJobEvent(jobEnvironment, GenericJobEventType.STATUS_UNKNOWN);
	}

	public void startEventJobPhaseFinished(IRuntimeEnvironment jobEnvironment, int phaseNum) {
		JobServerEvent jobEvent = createJobEvent(jobEnvironment.getJobType(), GenericJobEventType.PHASE_FINISHED);
		// Properties come from the input parameters of the start-time run record rather than from
		// the job, and stay empty when that record is null.
		Properties properties = new Properties();
		if (jobEnvironment.getRunRecordStartTime() != null) {
			properties.putAll(jobEnvironment.getRunRecordStartTime().getParametersIn());
		}
		jobEvent.setPropertiesOfSourceGraph(properties);
		jobEvent.setJobExecutionCommand(jobEnvironment.getJobExecutionCommand());
		jobEvent.setRunRecord(jobEnvironment.getRunRecord());
		jobEvent.setUser(jobEnvironment.getUser());
		jobEvent.setPhaseNum(phaseNum);
		dispatchEvents(jobEvent);
	}

	public void startEventJobUnresolved(List<RunRecord> runRecords) {
		// Events are grouped by concrete class name so each group is dispatched in one call; e.g.
		// run records for two graphs and one jobflow give one call with two GraphServerEvents and
		// one call with one JobflowServerEvent.
		Map<String, List<JobServerEvent>> events = new HashMap<String, List<JobServerEvent>>(); // events group by type

		for (RunRecord runRecord : runRecords) {
			// A record with a null job type makes createJobEvent throw here, and since dispatch
			// happens only after the loop, no event of the batch is sent.
			JobServerEvent jobEvent = createJobEvent(runRecord.getJobType(), GenericJobEventType.STATUS_UNKNOWN);
			jobEvent.setRunRecord(runRecord);
			jobEvent.setUser(runRecord.getUser());

			String eventClassName = jobEvent.getClass().getCanonicalName();
			List<JobServerEvent> eventList = events.get(eventClassName);
			if (eventList == null) {
				eventList = new ArrayList<JobServerEvent>();
				events.put(eventClassName, eventList);
			}
			eventList.add(jobEvent);
		}

		// Groups are sent in HashMap order, which is unspecified; an empty list sends nothing.
		for (String eventClassName : events.keySet()) {
			dispatchEvents(events.get(eventClassName).toArray(new JobServerEvent[] {}));
		}
	}

	public void startEventSchedule(Schedule schedule, boolean isServerNode) {
		// One-time schedules get SCHEDULE_ONETIME, all others SCHEDULE_PERIODIC.
		notifyScheduleEvent(schedule, schedule.isOnetime() ? ScheduleEventType.SCHEDULE_ONETIME
				: ScheduleEventType.SCHEDULE_PERIODIC, isServerNode);

	}

	public void startTaskFailEvent(AbstractEventListener eventListener, Throwable exception) {
		// The event wraps the cached listener instance found by id, not the passed object; if the
		// cache has no such listener the failure is only logged and no event is sent.
		AbstractEventListener listener = findListener(eventListener);
		if (listener != null) {
			ListenerTaskEvent taskEvent = new ListenerTaskEvent(listener, exception);
			dispatchEvents(taskEvent);
		} else {
			log.error("startTaskFailEvent# Listener " + eventListener.getName() + " not found in cache");
		}
	}

	/**
	 * Same lookup and fallback as the exception overload, but the event carries a plain error
	 * message instead of an exception.
	 */
	public void startTaskFailEvent(AbstractEventListener eventListener, String errorMessage) {
		AbstractEventListener listener = findListener(eventListener);
		if (listener != null) {
			ListenerTaskEvent taskEvent = new ListenerTaskEvent(listener, errorMessage);
			dispatchEvents(taskEvent);
		} else {
			log.error("startTaskFailEvent# Listener " + eventListener.getName() + " not found in cache");
		}
	}

	public void startTaskSuccessEvent(AbstractEventListener eventListener) {
		AbstractEventListener listener = findListener(eventListener);
		if (listener != null) {
			// Uses the boolean constructor with true; the overload below passes the caller's flag
			// to the same constructor.
			ListenerTaskEvent taskEvent = new ListenerTaskEvent(listener, true);
			dispatchEvents(taskEvent);
		} else {
			log.error("startTaskSuccessEvent# Listener " + eventListener.getName() + " not found in cache");
		}
	}

	public void startTaskSuccessEvent(AbstractEventListener eventListener, boolean isBackupSuccess) {
		AbstractEventListener listener = findListener(eventListener);
		if (listener != null) {
			ListenerTaskEvent taskEvent = new ListenerTaskEvent(listener, isBackupSuccess);
			dispatchEvents(taskEvent);
		} else {
			log.error("startTaskSuccessEvent# Listener " + eventListener.getName() + " not found in cache");
		}
	}

	public void sendSandboxFileUpdatedEvent(String sandboxCode, String relativeFilePath) {
		// Sandbox update and delete events differ only in the change type passed to the
		// constructor.
		SandboxFileChangedEvent sandboxFileChangedEvent = new SandboxFileChangedEvent(sandboxCode, relativeFilePath,
				SandboxFileChangedEventType.UPDATE);
		dispatchEvents(sandboxFileChangedEvent);
	}

	public void sendSandboxFileDeletedEvent(String sandboxCode, String relativeFilePath) {
		SandboxFileChangedEvent sandboxFileChangedEvent = new SandboxFileChangedEvent(sandboxCode, relativeFilePath,
				SandboxFileChangedEventType.DELETED);
		dispatchEvents(sandboxFileChangedEvent);
	}


	public void sendUserChangeEvent(User user) {
		UserChangedEvent userChangedEvent = new UserChangedEvent(user);
		dispatchEvents(userChangedEvent);
	}

	public void sendUserLockoutEvent(User user, Date until, String reason, UserLockoutEventType eventType) {

		UserLockoutEvent event = new UserLockoutEvent(user, until, reason, eventType);
		dispatchEvents(event);
	}

	public void sendUserGroupChangedEvent(UserGroup userGroup) {
		UserGroupChangedEvent userGroupChangedEvent = new UserGroupChangedEvent(userGroup);
		dispatchEvents(userGroupChangedEvent);
	}

	public void sendLoginEvent(String username, Date date, UserLoginEventType eventType) {
		UserLoginEvent loginEvent = new UserLoginEvent(username, date, eventType);
		dispatchEvents(loginEvent);
	}

	public void sendReloadLicenseEvent() {
		// No data is attached; the event type alone carries the reload request.
		ReloadLicenseServerEvent event = new ReloadLicenseServerEvent();
		dispatchEvents(event);
	}

	/**
	 * Protected so subclasses can change the lookup; it reads eventListener.getId(), so a null
	 * argument fails here before any event is built.
	 */
	protected AbstractEventListener findListener(AbstractEventListener eventListener) {
		return cache.getEventListenerById(eventListener.getId());
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
}
