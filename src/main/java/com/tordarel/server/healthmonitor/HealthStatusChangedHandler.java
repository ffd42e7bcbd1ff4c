/*
 * Turns a trigger health event into a notification e-mail. handleEvent picks one of six named
 * templates from the kind of trigger (data service job, or schedule/event listener) and from the
 * event's new state and transitions, builds HealthStatistics for that case, and hands a copy of
 * the given send-mail task to EventsHelper for local processing. The task's own template supplies
 * sender and recipients, and the looked-up template supplies subject and HTML body. The
 * collaborators come from the @Resource setters and must be set before handleEvent runs. A null
 * task, a disabled health task, no matching case, an unknown template name or a blank sender ends
 * the call without sending.
 */
package com.tordarel.server.healthmonitor;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.dataservice.RestJobConfiguration;
import com.tordarel.server.events.EventsHelper;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.mail.SendMailProvider;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.EmailTemplate;
import com.tordarel.server.persistent.HealthConfiguration;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.persistent.TaskSendEmail;
import com.tordarel.server.persistent.Trigger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * This class handles health status change events, chooses the e-mail template according to the event type
 * and then sends the e-mail to the given recipients.
 */
public class HealthStatusChangedHandler {

	private static final Logger logger = Logger.getLogger(HealthStatusChangedHandler.class);

	public static final String BEAN_NAME = "healthStatusChangedHandler";

	/**
	 * These names are matched exactly, and case-sensitively, against the names of persisted e-mail
	 * patterns in findEmailTemplate.
	 */
	public static final String TEMPLATE_DATA_SERVICE_NOTIFICATION_SINGLE_FAILURE = "dataServiceNotificationSingleFailure";
	public static final String TEMPLATE_DATA_SERVICE_NOTIFICATION_FAILURE = "dataServiceNotificationFailure";
	public static final String TEMPLATE_DATA_SERVICE_NOTIFICATION_WORKING = "dataServiceNotificationWorking";
	public static final String TEMPLATE_SCHEDULE_LISTENER_NOTIFICATION_SINGLE_FAILURE = "scheduleListenerNotificationSingleFailure";
	public static final String TEMPLATE_SCHEDULE_LISTENER_NOTIFICATION_FAILURE = "scheduleListenerNotificationFailure";
	public static final String TEMPLATE_SCHEDULE_LISTENER_NOTIFICATION_WORKING = "scheduleListenerNotificationWorking";

	private PersistenceService persistenceService;
	private EventsHelper eventsHelper;
	private DataServiceJobManager dataServiceJobManager;
	private JobManager executionManager;
	private ServerConfiguration configuration;
	private SendMailProvider sendMailProvider;

	/**
	 * Checks WORKING first, then first failure, then threshold failure, so only one template is
	 * chosen per event. If a transition list holds both SINGLE_FAILURE and PERCENTAGE_FAILURE, it
	 * gets the single-failure template.
	 */
	public void handleEvent(TriggerHealthEvent event, Task task) {
		if (task == null) {
			return; //TODO also throw an exception?
		}
		
		HealthConfiguration config = event.getTrigger().getHealthConfiguration();
		// Only an explicit FALSE disables the notification. A null taskEnabled is treated as
		// enabled.
		if (Boolean.FALSE.equals(config.getTaskEnabled())) {
			return;
		}
		
		// create a copy of the task so that it is not changed by this class
		TaskSendEmail taskLocal = (TaskSendEmail)task.createCopy();

		String templateName = null;
		HealthStatistics stats = null;

		// try to find the DataServiceJobConfig
		RestJobConfiguration jobConfig = dataServiceJobManager.findJobConfig(event.getTrigger().getId());
		// Captured before the template is chosen and stored into the statistics only once a
		// template is found.
		int runningJobs = executionManager.getRunningJobsInfo().size();
		
		// A trigger that is neither a DataServiceJob, a Schedule nor an AbstractEventListener
		// leaves templateName null, and the method returns below.
		if (event.getTrigger() instanceof DataServiceJob) {
			if (Trigger.State.WORKING == event.getNewServiceState()) {
				templateName = TEMPLATE_DATA_SERVICE_NOTIFICATION_WORKING;
				stats = HealthStatisticsFactory.calculateHealthStatistics(jobConfig, event.getTransitions(), config, null);
			} else if (hasFirstFailure(event.getTransitions())) {
				templateName = TEMPLATE_DATA_SERVICE_NOTIFICATION_SINGLE_FAILURE;
				// Only the single-failure case passes a RunRecord, which is resolved from the
				// first transition's last failure.
				stats = HealthStatisticsFactory.calculateHealthStatistics(jobConfig, event.getTransitions(), config, findLastFailureRecord(event));
			} else if (hasFailureThreshold(event.getTransitions())) {
				templateName = TEMPLATE_DATA_SERVICE_NOTIFICATION_FAILURE;
				stats = HealthStatisticsFactory.calculateHealthStatistics(jobConfig, event.getTransitions(), config, null);
			}
		} else if (event.getTrigger() instanceof Schedule || event.getTrigger() instanceof AbstractEventListener) {
			if (Trigger.State.WORKING == event.getNewServiceState()) {
				templateName = TEMPLATE_SCHEDULE_LISTENER_NOTIFICATION_WORKING;
				stats = HealthStatisticsFactory.calculateHealthStatistics(event.getTrigger(), event.getTransitions(), config, null);
			} else if (hasFirstFailure(event.getTransitions())) {
				templateName = TEMPLATE_SCHEDULE_LISTENER_NOTIFICATION_SINGLE_FAILURE;
				stats = HealthStatisticsFactory.calculateHealthStatistics(event.getTrigger(), event.getTransitions(), config, findLastFailureRecord(event));
			} else if (hasFailureThreshold(event.getTransitions())) {
				templateName = TEMPLATE_SCHEDULE_LISTENER_NOTIFICATION_FAILURE;
				stats = HealthStatisticsFactory.calculateHealthStatistics(event.getTrigger(), event.getTransitions(), config, null);
			}
			// Set only in this branch. Data service statistics never receive a trigger type here.
			if (stats != null)
				//TODO use polymorphism instead
				stats.setTriggerType(event.getTrigger() instanceof Schedule ? "Schedule" : "Listener");
		}

		// Reached with nulls when the state is not WORKING and neither failure test matches, for
		// example when the only consecutive transition still has its default count of -1.
		if (templateName == null || stats == null)
			return;
		
		EmailTemplate template = findEmailTemplate(templateName);
		if (template == null)
			return;

		stats.setRunningJobs(runningJobs);

		Map<String, Object> mailValues = new HashMap<>();
		mailValues.put("stats", stats);
		mailValues.put("title", template.getSubject());
		String clusterUrl = configuration.getProperty("cluster.http.url");
		// The server link values are added only when cluster.http.url is non-blank. Otherwise the
		// mail values carry just stats and title.
		if (!UnicodeBlanks.isBlank(clusterUrl)) {
			mailValues.put("serverUrlLabel", clusterUrl);
			mailValues.put("serverUrl", clusterUrl + "/gui/dataServiceManagement_endpoints.jsf");
		}
		event.addAdditionalData(mailValues);

		// The template held by the copied task is replaced by the result of createCopy before it
		// is changed. The sender, subject and body overrides below then go to that object.
		EmailTemplate templateLocal = taskLocal.getEmailTemplate().createCopy();
		taskLocal.setEmailTemplate(templateLocal);
		// The provider resolves the final sender from the template's sender and its recipients. A
		// blank result stops the send with a warning.
		String senderLocal = sendMailProvider.getEmailSender(templateLocal.getSender(), templateLocal.getTo());
		if(UnicodeBlanks.isBlank(senderLocal)) {
			logger.warn("Could not send e-mail - missing sender, task: " + task);
			return;
		}
		templateLocal.setSender(senderLocal);
		templateLocal.setTo(templateLocal.getTo());
		// Subject and HTML body come from the status template found by name. Sender and recipients
		// stay those of the task.
		templateLocal.setSubject(template.getSubject());
		templateLocal.setHtmlContent(template.getHtmlContent());

		eventsHelper.processTaskLocally(event, taskLocal);
		
	}

	/**
	 * Uses the last CONSECUTIVE_FAILURE in the list. For example, [CONSECUTIVE count 3] gives
	 * true, [CONSECUTIVE count 1] gives false, and any PERCENTAGE_FAILURE gives true whatever else
	 * is present.
	 */
	private boolean hasFailureThreshold(List<StateTransition> transitions) {
		StateTransition consecutive = null;
		StateTransition percentage = null;
		for (StateTransition transition : transitions) {
			if (StateTransition.TransitionType.CONSECUTIVE_FAILURE == transition.getType()) {
				consecutive = transition;
			}
			if (StateTransition.TransitionType.PERCENTAGE_FAILURE == transition.getType()) {
				percentage = transition;
			}
		}
		return percentage != null || (consecutive != null && consecutive.getConsecutiveFailureCount() > 1);
	}

	/**
	 * The counterpart of hasFailureThreshold: any SINGLE_FAILURE, or a last CONSECUTIVE_FAILURE
	 * with a count of exactly 1. A count of 1 counts as a first failure, and a count of 2 or more
	 * counts as a threshold failure.
	 */
	private boolean hasFirstFailure(List<StateTransition> transitions) {
		StateTransition single = null;
		StateTransition consecutive = null;
		for (StateTransition transition : transitions) {
			if (StateTransition.TransitionType.SINGLE_FAILURE == transition.getType()) {
				single = transition;
			}
			if (StateTransition.TransitionType.CONSECUTIVE_FAILURE == transition.getType()) {
				consecutive = transition;
			}
		}
		return single != null || (consecutive != null && consecutive.getConsecutiveFailureCount() == 1);
	}

	private RunRecord findLastFailureRecord(TriggerHealthEvent event) {
		if (event.getTransitions().isEmpty()) {
			return null;
		}
		// Takes the transition at index 0 of the list.
		StateTransition lastTransition = event.getTransitions().get(0);
		Long runRecordId = lastTransition.getLastFailure().getRunId();
		// Without a run id there is no RunRecord to look up, and the statistics are built with
		// null.
		if (runRecordId != null) {
			return persistenceService.findRunRecordByRunId(runRecordId);
		} else {
			return null;
		}
	}

	/**
	 * Scans all persisted patterns linearly and returns a copy of the first one with a matching
	 * name, or null if none matches.
	 */
	private EmailTemplate findEmailTemplate(String templateName) {
		List<EmailTemplate> templates = persistenceService.getEmailPatterns();
		EmailTemplate template = null;
		for (Iterator<EmailTemplate> i = templates.iterator(); i.hasNext();) {
			EmailTemplate temp = i.next();
			// Stops at the first match, so a duplicate name later in the list is ignored.
			if (temp.getName().equals(templateName)) {
				template = temp.createCopy();
				break;
			}
		}
		return template;
	}

	@Resource
	public void setEventsHelper(EventsHelper helper) {
		this.eventsHelper = helper;
	}

	@Resource
	public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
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
	public void setSendMailProvider(SendMailProvider sendMailProvider) {
		this.sendMailProvider = sendMailProvider;
	}
	
}
