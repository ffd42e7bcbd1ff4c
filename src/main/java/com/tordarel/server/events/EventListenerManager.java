/*
 * Manages server event listeners. Create, update and delete calls first run validation and the
 * lifecycle hooks of clusterDelegatingLifecycleAware, then write through persistenceService, and
 * gather every message into one Response. Startup, shutdown, suspend, resume and active-listener
 * checks are passed on to one lifecycle bean per EventSourceType; a failure in one bean is logged
 * and reported without stopping the others. The class also builds localized trigger descriptions,
 * resets listener health and finds a listener's last error. All collaborators arrive through
 * setters and are dereferenced without null checks, so they must be set before any method is
 * called.
 */
package com.tordarel.server.events;

import com.tordarel.server.Msg;
import com.tordarel.server.archivator.TaskValidator;
import com.tordarel.server.cache.Cache;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.dao.EntityAlreadyDeletedException;
import com.tordarel.server.dao.HealthConfigurationCreator;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.listeners.lifecycle.GenericEventListenerLifecycleAware;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.facade.api.listing.TaskLogFilter;
import com.tordarel.server.facade.api.listing.TaskLogOrder;
import com.tordarel.server.facade.api.listing.TaskLogOrder.OrderBy;
import com.tordarel.server.healthmonitor.HealthConfigurationValidator;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.AbstractEventListener.EventSourceType;
import com.tordarel.server.persistent.AbstractEventTrigger;
import com.tordarel.server.persistent.AbstractJobEventListener;
import com.tordarel.server.persistent.FileEventListener;
import com.tordarel.server.persistent.GraphEventListener;
import com.tordarel.server.persistent.GroovyEventListener;
import com.tordarel.server.persistent.JmsEventListener;
import com.tordarel.server.persistent.JmsEventListener.JmsProcessingMode;
import com.tordarel.server.persistent.JobflowEventListener;
import com.tordarel.server.persistent.KafkaEventListener;
import com.tordarel.server.persistent.ListenerEventTrigger;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.TaskEventListener;
import com.tordarel.server.persistent.TaskLog;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.enums.GraphEventType;
import com.tordarel.server.persistent.enums.JobflowEventType;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.Response.ResponseType;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class EventListenerManager {

	private static Logger log = Logger.getLogger(EventListenerManager.class);
	/**
	 * Message keys used by Message.createKeyMsg for the responses built below.
	 */
	private static final String CREATED_MESSAGE_KEY = "MSG_EVENT_LISTENER_CREATED";
	private static final String UPDATED_MESSAGE_KEY = "MSG_EVENT_LISTENER_UPDATED";
	private static final String DELETED_MESSAGE_KEY = "MSG_EVENT_LISTENER_DELETED";
	private static final String NOT_FOUND_MESSAGE_KEY = "MSG_EVENT_LISTENERS_NOT_FOUND";
	private static final String HEALTH_RESET_ERROR_MESSAGE_KEY = "MSG_EVENT_LISTENER_HEALTH_RESET_ERROR";
	private static final String ALREADY_DELETED_MESSAGE_KEY = "MSG_EVENT_LISTENER_ALREADY_DELETED_1";

	public static final String BEAN_NAME = "eventListenerManager";

	private PersistenceService persistenceService;

	private ClusterInfoGatherer clusterInfoGatherer;

	private Cache cache;

	private TaskValidator taskValidator;

	private ServerEventNotificator notificator;

	private HealthMonitor healthMonitor;

	private HealthConfigurationValidator healthConfigurationValidator;

	/**
	 * Event source type to its lifecycle aware bean
	 */
	private Map<EventSourceType, GenericEventListenerLifecycleAware<?>> eventListenerLifecycleAwareBeans;
	
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
	
	/**
	 * Attribute and task validation run first, and their messages decide whether anything is
	 * created. Messages added later by preCreate are not checked again before the listener is
	 * persisted.
	 */
	public Response<AbstractEventListener> createEventListener(AbstractEventListener eventListener) {
		final Response<AbstractEventListener> response = new Response<>();
		
		response.addMessages(clusterDelegatingLifecycleAware.validateAttributes(eventListener));
		response.addMessages(taskValidator.validateTask(eventListener.getOwner(), eventListener.getTask()));
		
		if (response.getType() != ResponseType.error) {
			response.addMessages(clusterDelegatingLifecycleAware.preCreate(eventListener));

			// The health configuration is created on the listener before it is persisted, so the
			// stored entity already carries it.
			HealthConfigurationCreator.create(eventListener, null);
			AbstractEventListener createdEventListener = persistenceService.createEventListener(eventListener);
			
			response.setBean(createdEventListener);
			response.addMessage(Message.createKeyMsg(MessageType.info, CREATED_MESSAGE_KEY));
			
			// The created hook receives the persisted instance returned by persistenceService, not
			// the argument.
			response.addMessages(clusterDelegatingLifecycleAware.created(createdEventListener));
		}
		return response;
	}

	/**
	 * Only attribute validation gates an update; the task is not validated again here. On
	 * EntityAlreadyDeletedException the response carries an error message and no bean.
	 */
	public Response<AbstractEventListener> updateEventListener(AbstractEventListener eventListener) {
		final Response<AbstractEventListener> response = new Response<>();
		
		response.addMessages(clusterDelegatingLifecycleAware.validateAttributes(eventListener));
		
		if (response.getType() != ResponseType.error) {

			// The listener's data is cleared before preUpdate and before it is persisted.
			eventListener.setData(null);
			response.addMessages(clusterDelegatingLifecycleAware.preUpdate(eventListener));
			try {
				// The stored state is read before the update, so the TriggerHealthEvent below can
				// compare the old and new listener.
				AbstractEventListener origEventListener = persistenceService.findEventListener(eventListener
						.getId());
				// potential EntityAlreadyDeletedException
				AbstractEventListener updatedEventListener = persistenceService.updateEventListener(eventListener);

				response.setBean(updatedEventListener);
				response.addMessage(Message.createKeyMsg(MessageType.info, UPDATED_MESSAGE_KEY));

				response.addMessages(clusterDelegatingLifecycleAware.updated(updatedEventListener));

				// notify all health monitor listeners about new trigger health
				sendEvent(new TriggerHealthEvent(origEventListener, updatedEventListener));
			} catch (EntityAlreadyDeletedException e) {
				response.addMessage(Message.createKeyMsg(MessageType.error, ALREADY_DELETED_MESSAGE_KEY)
						.addParam(eventListener));
			}
		}
		return response;
	}

	public Response<AbstractEventListener> validateEventListener(AbstractEventListener eventListener) {
		Response<Object> validationResponse = clusterDelegatingLifecycleAware.validate(eventListener);
		
		// The validation messages are copied into a response typed for listeners. No bean is set.
		Response<AbstractEventListener> repsonse = new Response<>();
		repsonse.addMessages(validationResponse);
		
		return repsonse;
	}

	/**
	 * Deletion is not gated on preDelete messages. When the entity is already gone, the result is
	 * a warning here, whereas updateEventListener reports an error.
	 */
	public Response<Object> deleteServerEventListener(AbstractEventListener eventListener) {
		final Response<Object> response = new Response<>();
		response.addMessages(clusterDelegatingLifecycleAware.preDelete(eventListener));
		
		// The listener is disabled and saved first, and the delete is then applied to the instance
		// returned by that save.
		eventListener.setEnabled(false);
		try {
			AbstractEventListener updatedEventListener = persistenceService.updateEventListener(eventListener);
			persistenceService.deleteEventListeners(updatedEventListener);
			
			response.setBean(null);
			response.addMessage(Message.createKeyMsg(MessageType.info, DELETED_MESSAGE_KEY));
			
			// The deleted hook receives the original argument rather than the saved instance.
			response.addMessages(clusterDelegatingLifecycleAware.deleted(eventListener));
		} catch (EntityAlreadyDeletedException e) {
			response.addMessage(Message.createKeyMsg(MessageType.warn, ALREADY_DELETED_MESSAGE_KEY)
					.addParam(eventListener));
		}
		
		return response;
	}

	/**
	 * Returns all timeout listeners which matches given job (graph or jobflow).
	 */
	public List<AbstractJobEventListener> getTimeoutListenersForJob(Sandbox sandbox, String jobFile) {
		// Matches come from the cache, not the database. Graph timeout listeners come before
		// jobflow ones in the result. If there are no matches, the list is empty, never null.
		List<AbstractJobEventListener> eventListeners = new ArrayList<>();
		// get all graph listeners
		for (GraphEventListener listener : cache.getListenersForGraph(sandbox, jobFile)) {
			if (GraphEventType.GRAPH_TIMEOUT.equals(listener.getGraphEventType())) {
				eventListeners.add(listener);
			}
		}
		// get all jobflow listeners
		for (JobflowEventListener listener : cache.getListenersForJobflow(sandbox, jobFile)) {
			if (JobflowEventType.JOBFLOW_TIMEOUT.equals(listener.getJobflowEventType())) {
				eventListeners.add(listener);
			}
		}

		return eventListeners;
	}

	public Response<Object> startup() {
		Response<Object> response = new Response<Object>();
		Response<Object> res = null;
		// Each bean runs in its own try block, and Throwable is caught, so one failing bean is
		// logged and reported while the rest still start. The order of calls follows the iteration
		// order of the injected map.
		for (GenericEventListenerLifecycleAware<?> bean : eventListenerLifecycleAwareBeans.values()) {
			try {
				response.addMessages(bean.startup());
			} catch (Throwable e) {
				log.error("Init error " + bean);
				log.error(e.getMessage(), e);
				response.addMessage(Message.createTextMsg(MessageType.error, "Startup error", e));
			}
		}
		return response;
	}
	
	public Response<Object> shutdown() {
		Response<Object> response = new Response<Object>();
		Response<Object> res = null;
		// Same isolation as startup: every bean gets its shutdown call even if an earlier one
		// throws.
		for (GenericEventListenerLifecycleAware<?> bean : eventListenerLifecycleAwareBeans.values()) {
			try {
				response.addMessages(bean.shutdown());				
			} catch (Throwable e) {
				log.error("Shutdown error " + bean);
				log.error(e.getMessage(), e);
				response.addMessage(Message.createTextMsg(MessageType.error, "Shutdown error", e));
			}
		}
		return response;
	}
	
	public Response<Object> suspend() {
		Response<Object> response = new Response<Object>();
		Response<Object> res = null;
		// Same isolation as startup, applied to suspend.
		for (GenericEventListenerLifecycleAware<?> bean : eventListenerLifecycleAwareBeans.values()) {
			try {
				response.addMessages(bean.suspend());				
			} catch (Throwable e) {
				log.error("Suspend error " + bean);
				log.error(e.getMessage(), e);
				response.addMessage(Message.createTextMsg(MessageType.error, "Suspend error", e));
			}
		}
		return response;
	}
	
	public Response<Object> resume() {
		Response<Object> response = new Response<Object>();
		Response<Object> res = null;
		// Same isolation as startup, applied to resume.
		for (GenericEventListenerLifecycleAware<?> bean : eventListenerLifecycleAwareBeans.values()) {
			try {
				response.addMessages(bean.resume());				
			} catch (Throwable e) {
				log.error("Resume error " + bean);
				log.error(e.getMessage(), e);
				response.addMessage(Message.createTextMsg(MessageType.error, "Resume error", e));
			}
		}
		return response;
	}

	/**
	 * The map is stored as given, so later changes to it are seen by the lifecycle methods, and
	 * their calling order follows its iteration order.
	 */
	public void setEventListenerLifecycleAwareBeans(Map<EventSourceType, GenericEventListenerLifecycleAware<?>> listenerLifecycleAwareBeans) {
		this.eventListenerLifecycleAwareBeans = listenerLifecycleAwareBeans;
	}

	public Response<Object> checkActiveListeners() {
		Response<Object> response = new Response<Object>();
		Response<Object> res = null;
		// The node list is gathered once and the same list is passed to every bean.
		List clusterNodesInfoList = clusterInfoGatherer.getNodesInfoList();
		for (EventSourceType type : eventListenerLifecycleAwareBeans.keySet()) {
			GenericEventListenerLifecycleAware<?> bean = eventListenerLifecycleAwareBeans.get(type);
			try {
				response.addMessages(bean.checkActiveListeners(clusterNodesInfoList));
			} catch (Throwable e) {
				log.error("Check EL error " + bean);
				log.error(e.getMessage(), e);
				response.addMessage(Message.createTextMsg(MessageType.error, "Check EL error", e));
			}
		}
		return response;
	}

	/**
	 * Returns ids of monitored EventListeners which are running on current cluster node, by event source type.
	 */
	public Map<EventSourceType, List<Long>> getEventListenersActiveLocally() {
		// The result has one entry per lifecycle bean key, each holding whatever list that bean
		// returns.
		Map<EventSourceType, List<Long>> eventSourceIdMap = new HashMap<EventSourceType, List<Long>>();
		for (EventSourceType type : eventListenerLifecycleAwareBeans.keySet()) {
			GenericEventListenerLifecycleAware<?> bean = eventListenerLifecycleAwareBeans.get(type);
			eventSourceIdMap.put(type, bean.getActiveEventListeners());
		}
		return eventSourceIdMap;
	}

	/**
	 * Reset job state
	 */
	public Response<AbstractEventListener> resetJobHealthStatus(long eventListenerId, User eventListenerOwner) {
		Response<AbstractEventListener> response = new Response<>();
		try {
			// The reset is requested before the listener is looked up, so a missing listener is
			// reported only after the reset has already been attempted. Any exception from either
			// call becomes a health-reset error message.
			healthMonitor.manualStateReset(TriggerKey.createListener(eventListenerId), eventListenerOwner);
			AbstractEventListener listener = persistenceService.findEventListener(eventListenerId);
			if (listener == null) {
				response.addMessage(Message.createKeyMsg(MessageType.error, NOT_FOUND_MESSAGE_KEY));
				return response;
			} else {
				response.setBean(listener);
			}
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, HEALTH_RESET_ERROR_MESSAGE_KEY, e));
		}
		return response;
	}
	
	public Optional<String> getListenerLastErrorMessage(AbstractEventListener listener) {

				
		TaskLogFilter logFilter = new TaskLogFilter();
		// The filter selects ERROR and UNKNOWN task logs of this listener's task. When a reset
		// time exists, only logs from that time onward count, so errors older than the last reset
		// are ignored.
		logFilter.setTaskIds(Arrays.asList(listener.getTask().getId()));
		logFilter.setStatuses(new TaskLog.Status[] {TaskLog.Status.ERROR, TaskLog.Status.UNKNOWN});
		Instant resetTime = listener.getResetTime();
		if (resetTime != null) {
			logFilter.setDateFrom(DateUtils.instantToDate(resetTime));
		}
		// Only the first log returned is used. A null result in that log yields an empty Optional
		// rather than the fallback text.
		List<TaskLog> taskLogs = persistenceService.findTaskLogs(logFilter, new TaskLogOrder(OrderBy.id, true), 0, 1);
		if (!taskLogs.isEmpty()) {
			return Optional.ofNullable(taskLogs.get(0).getResult());
		} else {
			// With no matching log, a failing or warned listener still gets a generic message,
			// because it is known to be in error even though the details are gone.
			if (Trigger.State.FAILING == listener.getState() || listener.hasWarning()) {
				return Optional.of("Unknown error. Could not find error details, records were probably already cleaned up.");
			} else {
				return Optional.ofNullable(null);
			}
		}
		
	}
	
	private void appendJobPath(StringBuilder sb, AbstractJobEventListener fel) {
		if (fel.getSandbox() != null) {
			sb.append(fel.getSandbox().getName()).append("/");
		} else {
			sb.append("*/");
		}
		if (!UnicodeBlanks.isBlank(fel.getJobFile())) {
			sb.append(fel.getJobFile());
		} else {
			sb.append("*");
		}
	}
	
	private String describeJobflowListener(JobflowEventListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append(Msg.getMsg("description_event_listener_on"));
		// The message key is formed from the enum value. Each jobflow event type and source type
		// therefore needs a matching "description_event_listener_" key.
		sb.append(Msg.getMsg("description_event_listener_" + listener.getJobflowEventType()));
		sb.append(Msg.getMsg("description_event_listener_" + listener.getEventSourceType()));
		appendJobPath(sb, listener);
		return sb.toString();
	}

	private String describeGraphListener(GraphEventListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append(Msg.getMsg("description_event_listener_on"));
		// Same key scheme as jobflow listeners, built from the graph event type.
		sb.append(Msg.getMsg("description_event_listener_" + listener.getGraphEventType()));
		sb.append(Msg.getMsg("description_event_listener_" + listener.getEventSourceType()));
		appendJobPath(sb, listener);
		return sb.toString();
	}
	
	private String describeFileListener(FileEventListener fileEventListener) {
		StringBuilder sb = new StringBuilder();		
		// A blank pattern switches to the all-files wording, and the check type is then left out.
		if (!UnicodeBlanks.isBlank(fileEventListener.getObservedFileNamePattern())) {
			sb.append(Msg.getMsg("description_event_listener_on"));
			sb.append(Msg.getMsg("description_event_listener_file"));
			sb.append(fileEventListener.getObservedFileNamePattern()).append(" ");
			sb.append(Msg.getMsg("description_event_listener_check_type_" + fileEventListener.getCheckType()));
		} else {
			sb.append(Msg.getMsg("label_event_listener_all_files_and_directories")).append(" ");
		}
		sb.append(Msg.getMsg("description_event_listener_at")).append(" ");
		sb.append(fileEventListener.getObservedFilePath());
		return sb.toString();
	}
	
	private String describeJmsListener(JmsEventListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append(Msg.getMsg("description_event_listener_on"));
		// The "every" wording is added only in ACCEPT processing mode.
		if(listener.getJmsProcessingMode() == JmsProcessingMode.ACCEPT) {
			sb.append(Msg.getMsg("description_event_listener_every"));
		}
		sb.append(Msg.getMsg("description_event_listener_jms"));
		sb.append(listener.getDestinationJndi());
		
		return sb.toString();
	}
	
	private String describeKafkaListener(KafkaEventListener listener) {
		StringBuilder sb = new StringBuilder();
		// Topic names and group name are passed as message parameters, so the localized text
		// decides where they appear.
		sb.append(Msg.getMsg("description_event_listener_kafka", listener.getTopicNames(), listener.getGroupName()));
		
		return sb.toString();
	}
	
	private String describeGroovyListener(GroovyEventListener listener) {
		StringBuilder sb = new StringBuilder();
		// This produces text of the form "every <interval> seconds <source>", built from the check
		// interval.
		sb.append(Msg.getMsg("label_schedule_every")).append(" ");
		sb.append(listener.getCheckInterval()).append(" ");
		sb.append(Msg.getMsg("label_event_listener_seconds")).append(" ");
		sb.append(Msg.getMsg("description_event_listener_" + listener.getEventSourceType()));
		return sb.toString();
	}
	
	private String describeTaskListener(TaskEventListener listener) {
		StringBuilder sb = new StringBuilder();
		sb.append(Msg.getMsg("description_event_listener_on"));
		sb.append(Msg.getMsg("description_event_listener_task"));
		
		AbstractEventTrigger eventTrigger = listener.getEventTrigger();
		// Only ListenerEventTrigger is handled. Any other trigger type causes an
		// IllegalArgumentException instead of a description.
		if (eventTrigger instanceof ListenerEventTrigger) {
			ListenerEventTrigger trigger = (ListenerEventTrigger) eventTrigger;
			if (trigger.getEventSourceListener() != null) {
				sb.append(trigger.getEventSourceListener().getName());
			} else {
				sb.append(Msg.getMsg("description_event_listener_task_any"));
				// When no specific source listener is set, the text describes any listener,
				// narrowed by source type when one is given.
				if (trigger.getEventSourceType() != null) {
					sb.append(trigger.getEventSourceType()).append(" ");
				}
				sb.append(Msg.getMsg("description_event_listener_task_listener"));
			}
		} else {
			throw new IllegalArgumentException("Unsupported event trigger type " + eventTrigger.getSource());
		}
		return sb.toString();
	}
	
	public String getTriggerDescription(AbstractEventListener l) {
		// Type checks are made in a fixed order, and the first match decides the describer. An
		// unlisted subtype reaches the exception at the end.
		if (l instanceof JobflowEventListener) {
			return describeJobflowListener((JobflowEventListener) l);
		}
		if (l instanceof GraphEventListener) {
			return describeGraphListener((GraphEventListener) l);
		}
		if (l instanceof FileEventListener) {
			return describeFileListener((FileEventListener) l);
		}
		if (l instanceof JmsEventListener) {
			return describeJmsListener((JmsEventListener) l);
		}
		if (l instanceof KafkaEventListener) {
			return describeKafkaListener((KafkaEventListener) l);
		}
		if (l instanceof GroovyEventListener) {
			return describeGroovyListener((GroovyEventListener) l);
		}
		if (l instanceof TaskEventListener) {
			return describeTaskListener((TaskEventListener) l);
		}
		throw new IllegalArgumentException("Unsupported listener type " + l.getEventSourceType());
	}

	public Response<AbstractEventListener> updateAlertsAndNotification(AbstractEventListener job, User loggedInUser) {
		
		// The health configuration is validated first, and a failure returns only its messages;
		// the listener is not updated.
		Response<?> response = healthConfigurationValidator.validate(job.getHealthConfiguration());
		if(!response.isOk()) {
			Response<AbstractEventListener> failedResp = new Response<>();
			failedResp.addMessages(response);
			return failedResp;
		}
		
		Response<AbstractEventListener> resp = updateEventListener(job);
		// After a successful update, the reset's response replaces the update response, so the
		// update's own messages are not returned.
		if(resp.isOk()) {
			return resetJobHealthStatus(job.getId(), loggedInUser);
		}
		return resp;
	}
	
	/**
	 * Used after an update so that health monitor listeners see the change in trigger health.
	 */
	private void sendEvent(TriggerHealthEvent event) {
		notificator.notifyListeners(event);
	}


	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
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
	public void setNotificator(ServerEventNotificator notificator) {
		this.notificator = notificator;
	}

	@Resource
	public void setHealthConfigurationValidator(
			HealthConfigurationValidator healthConfigurationValidator) {
		this.healthConfigurationValidator = healthConfigurationValidator;
	}

}
