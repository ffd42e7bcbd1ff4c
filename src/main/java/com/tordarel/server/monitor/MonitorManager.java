/*
 * Creates, updates and deletes monitors, and logs monitor and trigger changes to the dedicated
 * MonitorLogger. Reads are served from the injected Cache. Writes go to the PersistenceService
 * first, are logged next, and are then passed to the cluster lifecycle delegate, whose messages
 * are merged into the returned Response. As a server event listener it reacts to trigger health
 * events, and to trigger additions and removals, by logging each affected monitor and resetting
 * the dashboards cache. Exceptions in the write paths are caught and returned as error messages
 * rather than thrown.
 */
package com.tordarel.server.monitor;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.Monitor;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MonitorManager implements ServerEventListener {

	private static final Logger logger = LogManager.getLogger("MonitorLogger");

	public static final String MONITOR_MANAGER_NAME = "monitorManager";
	
	private static final String CREATED_MESSAGE_KEY = "MSG_MONITOR_CREATED";
	private static final String NOT_CREATED_MESSAGE_KEY = "MSG_MONITOR_NOT_CREATED";
	private static final String UPDATED_MESSAGE_KEY = "MSG_MONITOR_UPDATED";
	private static final String NOT_UPDATED_MESSAGE_KEY = "MSG_MONITOR_NOT_UPDATED";
	private static final String DELETED_MESSAGE_KEY = "MSG_MONITOR_DELETED";
	private static final String NOT_DELETED_MESSAGE_KEY = "MSG_MONITOR_NOT_DELETED";

	private static final String CREATE_ACTION = "create";
	private static final String UPDATE_ACTION = "update";
	private static final String DELETE_ACTION = "delete";

	private PersistenceService persistenceService;
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
	private Cache cache;

	public MonitorManager() {
		//intentionally empty
	}

	public Response<List<Monitor>> getMonitorsInDashboard(long dashboardId) {
		// The cache may return null here.
		List<Monitor> dashboards = cache.getMonitorsInDashboard(dashboardId);
		// A null from the cache yields a Response with no bean; otherwise the result is a new
		// ArrayList, so callers that change it leave the cached list untouched.
		if (dashboards == null) {
			return new Response<List<Monitor>>();
		}
		return new Response<List<Monitor>>(new ArrayList<Monitor>(dashboards));
	}

	public Response<Monitor> getMonitor(long id) {
		Monitor monitor = cache.getMonitorById(id);
		return new Response<Monitor>(monitor);
	}

	public Response<Monitor> createMonitor(Monitor monitor) {
		Response<Monitor> response = new Response<Monitor>();
		try {
			// The monitor is persisted before logging and cluster notification, so a persistence
			// failure skips both and leaves only the error message.
			Monitor newMonitor = persistenceService.createMonitor(monitor);
			logMonitorMessage(newMonitor, CREATE_ACTION);
			response.setBean(newMonitor);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, CREATED_MESSAGE_KEY));

			// If the delegate throws at this point, the response already holds the bean and the
			// info message, and the catch block adds the error message as well.
			response.addMessages(clusterDelegatingLifecycleAware.created(newMonitor));
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, NOT_CREATED_MESSAGE_KEY, e));
		}
		return response;
	}

	public Response<Monitor> updateMonitor(Monitor monitor) {
		Response<Monitor> response = new Response<Monitor>();
		try {
			Monitor newMonitor = persistenceService.updateMonitor(monitor);
			logMonitorMessage(newMonitor, UPDATE_ACTION);
			response.setBean(newMonitor);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, UPDATED_MESSAGE_KEY));

			response.addMessages(clusterDelegatingLifecycleAware.updated(newMonitor));
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, NOT_UPDATED_MESSAGE_KEY, e));
		}
		return response;
	}

	public Response<Monitor> deleteMonitor(Monitor monitor) {
		Response<Monitor> response = new Response<Monitor>();
		try {
			// Deletion returns nothing, so the monitor that was passed in is the one logged, and
			// no bean is set.
			persistenceService.deleteMonitor(monitor);
			logMonitorMessage(monitor, DELETE_ACTION);
			response.addMessage(Message.createKeyMsg(Response.MessageType.info, DELETED_MESSAGE_KEY));

			response.addMessages(clusterDelegatingLifecycleAware.deleted(monitor));
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, NOT_DELETED_MESSAGE_KEY, e));
		}
		return response;
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	public void onTriggerAdded(Trigger trigger) {
		// Additions and removals involve a single trigger, so there is no new trigger to merge.
		refreshTriggerMonitors(trigger, null);
	}

	public void onTriggerRemoved(Trigger trigger) {
		refreshTriggerMonitors(trigger, null);
	}

	@Override
	public void notifyListener(IServerEvent serverEvent) {
		// Every other event type is ignored.
		if (serverEvent instanceof TriggerHealthEvent) {
			refreshTriggerMonitors(((TriggerHealthEvent) serverEvent).getOldTrigger(), ((TriggerHealthEvent) serverEvent).getNewTrigger());
		}
	}

	private void refreshTriggerMonitors(Trigger oldTrigger, Trigger newTrigger) {
		// The set merges the monitors of the old and the new trigger, so a monitor attached to
		// both is logged only once.
		Set<Monitor> monitors = new HashSet<>();
		monitors.addAll(oldTrigger.getMonitors());
		if (newTrigger != null) {
			monitors.addAll(newTrigger.getMonitors());
		}
		if (!monitors.isEmpty()) {
			for (Monitor monitor: monitors) {
				logTriggerUpdated(monitor, oldTrigger);
			}
			// The dashboards cache is reset once per call, and only when at least one monitor was
			// affected.
			cache.resetDashboardsCache(true);
		}
	}

	public void logManualHealthReset(Trigger trigger, User user) {
		logger.info("Manual health reset of monitored item '" + trigger.getName() + "' by user " + user.getUsername());
	}

	private void logMonitorMessage(Monitor monitor, String message) {
		logMonitorStatus(monitor, message, null, null);
	}

	private void logTriggerUpdated(Monitor monitor, Trigger trigger) {
		StringBuilder builder = new StringBuilder();
		builder.append("Dashboard '").append(monitor.getDashboard().getName()).append("' - ");
		builder.append("monitor '").append(monitor.getName()).append("' ");
		// The trigger is appended through its toString, not getName.
		builder.append(": trigger '").append(trigger).append("' updated");
		logger.info(builder);
	}

	/**
	 * A non-null message takes precedence; the count comparison runs only when message is null and
	 * both trigger and existingMonitor are given.
	 */
	private void logMonitorStatus(Monitor monitor, String message, Trigger trigger, Monitor existingMonitor) {
		StringBuilder builder = new StringBuilder();
		builder.append("Dashboard '").append(monitor.getDashboard().getName()).append("' - ");
		builder.append("monitor '").append(monitor.getName()).append("' ");
		String triggerChange = null;
		if (message != null) {
			builder.append(message);
		} else if (trigger != null && existingMonitor != null) {
			// Warnings count as OK items.
			int newOkCount = monitor.getPassingCount() + monitor.getWarningCount();
			int existingOkCount = existingMonitor.getPassingCount() + existingMonitor.getWarningCount();
			// Example: an existing monitor with 3 passing, 1 warning and 2 errors has 4 OK items;
			// a new one with 5 OK and 1 error gives "Recovered item".
			if (newOkCount > existingOkCount && monitor.getErrorCount() < existingMonitor.getErrorCount()) {
				triggerChange = "Recovered item";
			} else if (newOkCount == existingOkCount && monitor.getErrorCount() < existingMonitor.getErrorCount() || newOkCount < existingOkCount && monitor.getErrorCount() == existingMonitor.getErrorCount()) {
				triggerChange = "Deleted item";
			}
			// A state change outranks the health wording, even when the counts also moved.
			if (existingMonitor.getState() != monitor.getState()) {
				// state change
				builder.append("state change " + existingMonitor.getState().name() + " -> " + monitor.getState().name());
			} else if (newOkCount < existingOkCount && monitor.getErrorCount() > existingMonitor.getErrorCount()) {
				// health deteriorated
				builder.append("health deteriorated");
			} else if (newOkCount > existingOkCount && monitor.getErrorCount() < existingMonitor.getErrorCount()) {
				// health improved
				builder.append("health improved");
			} else if (newOkCount < existingOkCount || monitor.getErrorCount() < existingMonitor.getErrorCount()) {
				// Reached when the counts shrank or the errors dropped without matching an earlier
				// case; when the counts are unchanged, nothing is appended.
				builder.append("is still " + monitor.getState().name());
			}
		}
		// In the message form this gives, for example, "Dashboard 'D' - monitor 'M' create. OK
		// items 4, failing items 0."
		builder.append(". ");
		builder.append("OK items ").append(monitor.getPassingCount() + monitor.getWarningCount()).append(", ");
		builder.append("failing items ").append(monitor.getErrorCount());
		if (monitor.getErrorCount() > 0) {
			builder.append(": ");
			// FAILING triggers from schedules, listeners and data services are listed by name in
			// alphabetical order, so failing triggers b and a print as "a (…), b (…)".
			builder.append(Stream.of(monitor.getSchedules(), monitor.getListeners(), monitor.getDataServices()).flatMap(Collection::stream).filter(t -> t.getState() == Trigger.State.FAILING).sorted(Comparator.comparing(Trigger::getName)).map(t -> describeTrigger(t)).collect(Collectors.joining(", ")));
		}
		builder.append(".");
		// triggerChange is set only by the comparison branch, so the message form never gets this
		// suffix.
		if (trigger != null && triggerChange != null) {
			builder.append(" ").append(triggerChange).append(": ").append(trigger.getName()).append(".");
		}
		logger.info(builder);
	}

	private String describeTrigger(Trigger trigger) {
		return String.format("%s (%s)", trigger.getName(), trigger.getAlertLevel());
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

}
