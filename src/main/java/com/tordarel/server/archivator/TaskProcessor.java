/*
 * Base class for task processors. Subclasses get server services injected through setters and
 * implement doProcess, while process runs the suspension check first and then delegates.
 * buildContext builds the variable map that the shell and Groovy processors evaluate against. It
 * holds fixed entries for event, task, time and user, extra entries that depend on the event kind,
 * a parameters object, and finally every event property under its own key. The reserved key lists
 * name the fixed keys available for each event kind.
 */
package com.tordarel.server.archivator;

import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.events.types.ScheduleServerEvent;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.events.types.UserLockoutEvent;
import com.tordarel.server.events.types.UserSendEmailEvent;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

public abstract class TaskProcessor<T> {

	// 'schedule' attribute contains actual schedule record - available only for
	// schedule-initiated tasks
	public static final String scheduleKey = "schedule";
	/**
	 * sandbox, tracking and run are filled by buildContext only for job events, and tracking only
	 * when a tracking graph exists.
	 */
	public static final String sandboxKey = "sandbox";
	public static final String trackingKey = "tracking";
	public static final String runKey = "run";
	// 'user' attribute contains user which is either scheduled or trigges the
	// task
	public static final String userKey = "user";
	// 'parameters' holds the task parameters
	public static final String parametersKey = "parameters";
	// 'now' stores (current) date and time
	public static final String nowKey = "now";
	// 'task' attribute contains actual task record
	public static final String taskKey = "task";
	// 'event' atributte contains (event) object that triggered the task
	public static final String eventKey = "event";
	public static final String statsKey = "stats";
	public static final String titleKey = "title";

	// reserved keys for schedule-initiated tasks
	public static final List<String> scheduleReservedKeys;
	// reserved keys for run-initiated tasks
	public static final List<String> runReservedKeys;
	// reserved keys for the rest of the tasks
	public static final List<String> baseReservedKeys;

	static {
		// Arrays.asList is fixed-size, so the derived lists copy it into LinkedLists before
		// adding. runReservedKeys ends as event, now, task, user, run, sandbox, tracking, and all
		// three lists are wrapped as unmodifiable.
		List<String> baseKeys = Arrays.asList(eventKey, nowKey, taskKey, userKey);
		baseReservedKeys = Collections.unmodifiableList(baseKeys);
		List<String> scheduleKeys = new LinkedList<>(baseKeys);
		scheduleKeys.add(scheduleKey);
		scheduleReservedKeys = Collections.unmodifiableList(scheduleKeys);
		List<String> runKeys = new LinkedList<>(baseKeys);
		runKeys.add(runKey);
		runKeys.add(sandboxKey);
		runKeys.add(trackingKey);
		runReservedKeys = Collections.unmodifiableList(runKeys);
	}

	@Resource
	public void setJobKiller(JobKiller killer) {
		this.jobKiller = killer;
	}
	
	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}

	@Resource
	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	@Resource
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
		this.propertyResolverHelper = propertyResolverHelper;
	}
	
	@Resource
    public void setRunRecordHelper(RunRecordManager runRecordHelper) {
        this.runRecordHelper = runRecordHelper;
    }

	@Resource
	public void setTempFileManager(TempFileManager tempFileManager) {
		this.tempFileManager = tempFileManager;
	}
	
	@Resource
	public void setTempSpaceManager(TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}
	
	@Resource
	public void setServerEventCreator(ServerEventCreator creator) {
		this.serverEventCreator = creator;
	}

	protected JobKiller jobKiller;
	protected JobExecutor jobExecutor;
	protected JobManager executionManager;
	protected ServerConfiguration configuration;
	protected SecurityService security;
	protected Synchronizer synchronizer;
	protected SuspensionManager suspensionManager;
	protected PropertyResolverHelper propertyResolverHelper;
	protected RunRecordManager runRecordHelper;
	protected TempFileManager tempFileManager;
	protected TempSpaceManager tempSpaceManager;
	protected ServerEventCreator serverEventCreator;

	public TaskProcessor() {
		super();
	}

	/**
	 * If the suspension check throws, doProcess is not called and the log is left untouched. The
	 * returned log is the same object passed in, filled by doProcess.
	 */
	public TaskLog process(IServerEvent event, T task, TaskLog taskLog) throws Exception {
		checkNotSuspended(event, task);
		doProcess(event, task, taskLog);
		return taskLog;
	}

	/**
	 * The default check considers only whether the event was triggered manually; subclasses tied
	 * to a specific job override it to pass more detail.
	 */
	protected void checkNotSuspended(IServerEvent event, T task) throws CloverServerException {
		suspensionManager.checkExecution(event.isManuallyTriggered());
	}

	/**
	 * Implementations fill the status, result and description of the supplied log, or throw, in
	 * which case process passes the exception on.
	 */
	abstract protected void doProcess(IServerEvent event, T task, TaskLog taskLog) throws Exception;
	
	protected Map<String, Object> buildContext(IServerEvent event, Task task) {
		Map<String, Object> context = new HashMap<>();
		context.put(eventKey, event);
		context.put(taskKey, task);
		
		Date now = new Date();
		context.put(nowKey, now);
		// now and nowLocal hold the same Date instance.
		context.put("nowLocal", now);
		context.put(userKey, event.getUser());

		// For job events the run record's log location is rewritten to the readable log file when
		// one exists, so templates see that path; this changes the event's own record.
		if (event instanceof JobServerEvent) {
			JobServerEvent jobEvent = (JobServerEvent) event;
			Path logFile = this.runRecordHelper.getReadableLogFile(jobEvent.getRunRecord());
			if (logFile != null) {
				jobEvent.getRunRecord().setLogLocation(logFile.toString());
			}
			
			context.put(runKey, jobEvent.getRunRecord());
			
			TrackingGraph trackingGraph = jobEvent.getRunRecord().getTrackingGraph();
			if (trackingGraph != null) {
				context.put(trackingKey, trackingGraph);
			}

			context.put(sandboxKey, jobEvent.getRunRecord().getSandbox());
			
		} else if (event instanceof ScheduleServerEvent) {
			ScheduleServerEvent scheduleEvent = (ScheduleServerEvent) event;
			context.put(scheduleKey, scheduleEvent.getSchedule());
		} else if (event instanceof TriggerHealthEvent || event instanceof UserLockoutEvent || event instanceof UserSendEmailEvent) {
			context.putAll(event.getAdditionalData());
		}

		// parameters
		Properties parameters = new Properties();
		
		// Task-defined parameters exclude event parameters entirely: if the task defines X=1 and
		// the event carries Y=2, parameters holds only X. Only with no definition do all event
		// properties become parameters.
		Task.TaskProperties taskProps = task.getTaskProperties();
		if (taskProps != null) {
			parameters.putAll(taskProps.getProperties());
		} else {
			// tasks without parameter definition have all event parameters passed
			parameters.putAll(event.getProperties());
		}
		context.put(parametersKey, parameters);
		
		// parameters from event

		Properties eventProperties = event.getProperties();
		// Added last, so an event property named task or user replaces that context entry.
		// stringPropertyNames skips entries whose key or value isn't a String.
		if (eventProperties != null) {
			for (String key : eventProperties.stringPropertyNames()) {
				context.put(key, eventProperties.getProperty(key));
			}
		}
		
		return context;
	}


}
