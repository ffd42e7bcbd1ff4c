/*
 * Serves create, read, update, delete and list requests for a dashboard's monitors by going
 * between the generated REST model and the persistent monitor. Writes take one path:
 * buildMonitorSpec checks the request and resolves each monitored item into a persistent trigger
 * through the injected schedule, listener and data-service services. toPersistentMonitor then
 * assembles the entity, the server facade stores it under the caller's session token, and
 * toMonitor renders the result with links back into the model. A null result from the facade is
 * reported as a ConflictException. All four collaborators come in through the @Resource setters
 * and must be set before any request runs. toAlertLevel condenses the failing triggers of a failed
 * monitor into the single most severe alert level.
 */
package com.tordarel.server.api.rest.v1.dashboards;

import com.tordarel.server.api.common.rest.exception.ConflictException;
import com.tordarel.server.api.common.rest.exception.MessageException;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.rest.generated.v1.model.Monitor;
import com.tordarel.server.api.rest.generated.v1.model.MonitorCollection;
import com.tordarel.server.api.rest.generated.v1.model.MonitorReference;
import com.tordarel.server.api.rest.generated.v1.model.MonitorStatus;
import com.tordarel.server.api.rest.generated.v1.model.MonitorStatusEnum;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableAlertLevelEnum;
import com.tordarel.server.api.rest.generated.v1.model.MonitorableReference;
import com.tordarel.server.api.rest.v1.monitorables.AbstractAlertLevelMapper;
import com.tordarel.server.api.rest.v1.schedules.ScheduleReference;
import com.tordarel.server.api.rest.v1.schedules.ScheduleResource;
import com.tordarel.server.api.rest.v1.listeners.ListenerResource;
import com.tordarel.server.api.rest.v1.listeners.ListenerService;
import com.tordarel.server.api.rest.v1.dataservice.DataServiceEndpoint;
import com.tordarel.server.api.rest.v1.dataservice.DataServiceResource;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.DashboardException;
import com.tordarel.server.monitor.MonitorWrapper;
import com.tordarel.server.monitor.TriggerWrapper;
import com.tordarel.server.persistent.AbstractEventListener;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.persistent.DataServiceJob;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.Trigger;
import com.tordarel.server.persistent.Trigger.AlertLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.jetel.util.string.UnicodeBlanks;

public class MonitorResource extends AbstractAlertLevelMapper {

	private DashboardResource dashboardService;
	private ScheduleResource scheduleService;
	private ListenerService listenerService;
	private DataServiceResource dataServiceService;

	/**
	 * Security and resource failures are rethrown as a ResourceException, and dashboard-level
	 * failures as a MessageException with the same message.
	 */
	public Monitor createMonitor2(long dashboardId, Monitor generatedMonitor) {
		try {
			MonitorSpec spec = buildMonitorSpec(dashboardId, generatedMonitor);
			com.tordarel.server.persistent.Monitor persistentMonitor = toPersistentMonitor(spec);
			MonitorWrapper monitor = getServerFacade().createMonitor(getSessionToken(), persistentMonitor);
			return toMonitor(dashboardId, monitor);
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not create monitor", e);
		} catch (DashboardException e) {
			throw new MessageException("Could not create monitor", e);
		}
	}

	public Monitor getMonitor(long dashboardId, long monitorId) {
		MonitorWrapper monitor = findMonitor2(dashboardId, monitorId);
		return toMonitor(dashboardId, monitor);
	}

	public Monitor updateMonitor2(long dashboardId, long monitorId, Monitor generatedMonitor) {
		try {
			MonitorSpec spec = buildMonitorSpec(dashboardId, generatedMonitor);
			com.tordarel.server.persistent.Monitor persistentMonitor = toPersistentMonitor(spec);
			// toPersistentMonitor always builds a new entity without an id, so the path id is set
			// here so the facade updates the existing monitor and does not create another.
			persistentMonitor.setId(monitorId);
			MonitorWrapper monitor = getServerFacade().updateMonitor(getSessionToken(), persistentMonitor);
			if (monitor == null) {
				throw new ConflictException("Monitor was not found");
			} else {
				return toMonitor(dashboardId, monitor);
			}
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not update monitor", e);
		} catch (DashboardException e) {
			throw new MessageException("Could not update monitor", e);
		}
	}

	public void deleteMonitor2(long dashboardId, long monitorId) {
		try {
			MonitorWrapper monitor = getServerFacade().deleteMonitor(getSessionToken(), dashboardId, monitorId);
			if (monitor == null) {
				// The dashboard lookup runs before the conflict is thrown, so any error it raises
				// for a missing dashboard takes precedence over the monitor-not-found message.
				dashboardService.findPersistentDashboard(dashboardId);
				throw new ConflictException("Monitor was not found");
			}
		} catch (CloverSecurityException | ResourceException e) {
			throw new ResourceException("Could not delete monitor", e);
		}
	}

	public MonitorCollection getMonitorCollection(long dashboardId) {
		List<MonitorWrapper> monitors = findMonitors2(dashboardId);
		return toMonitorCollection(dashboardId, monitors);
	}

	public MonitorWrapper findMonitor2(long dashboardId, long monitorId) {
		try {
			MonitorWrapper monitor = getServerFacade().findMonitor(getSessionToken(), dashboardId, monitorId);
			if (monitor == null) {
				dashboardService.findPersistentDashboard(dashboardId);
				throw new ConflictException("Monitor was not found");
			} else {
				return monitor;
			}
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not read monitor", e);
		}
	}

	public List<MonitorWrapper> findMonitors2(long dashboardId) {
		try {
			List<MonitorWrapper> monitors = getServerFacade().findMonitors(getSessionToken(), dashboardId);
			// A null list, as opposed to an empty one, is read as the dashboard not existing.
			if (monitors == null) {
				throw new ConflictException("Dashboard was not found");
			} else {
				return monitors;
			}
		} catch (CloverSecurityException e) {
			throw new ResourceException("Could not list monitors", e);
		}
	}

	/**
	 * Converts persistent monitor to {@link MonitorReference}
	 */
	public MonitorReference toMonitorReference(long dashboardId, com.tordarel.server.persistent.Monitor monitor) {
		// A reference carries only name, status and alert level, without the monitored items that
		// toMonitor adds.
		MonitorReference ref = new MonitorLinks(dashboardId, monitor.getId()).newMonitorReference();
		ref.setName(monitor.getName());
		ref.setStatus(toMonitorStatus(monitor));
		ref.setAlertLevel(toAlertLevel(monitor));
		return ref;
	}

	/**
	 * Converts a monitor wrapper to {@link Monitor}
	 */
	public Monitor toMonitor(long dashboardId, MonitorWrapper monitorWrapper) {
		com.tordarel.server.persistent.Monitor monitor = monitorWrapper.getMonitor();
		Monitor result = new MonitorLinks(dashboardId, monitor.getId()).newMonitor();
		result.setName(monitor.getName());
		result.setStatus(toMonitorStatus(monitor));
		result.setAlertLevel(toAlertLevel(monitor));
		// Items are appended in a fixed order: schedules, then listeners, then data services. Each
		// one carries the error message the wrapper holds for that trigger's id.
		for (Schedule schedule : monitor.getSchedules()) {
			result.addItemsItem(scheduleService.toMonitorableReference(schedule, monitorWrapper.getScheduleErrorMessage(schedule.getId())));
		}
		for (AbstractEventListener listener : monitor.getListeners()) {
			result.addItemsItem(listenerService.toMonitorableReference(listener, monitorWrapper.getListenerErrorMessage(listener.getId())));
		}
		for (DataServiceJob dataService : monitor.getDataServices()) {
			result.addItemsItem(dataServiceService.toMonitorableReference(dataService, monitorWrapper.getDataServiceErrorMessage(dataService.getId())));
		}
		return result;
	}

	/**
	 * Converts a list of persistent monitors to a list of their references
	 */
	public List<MonitorReference> toReferences(long dashboardId, List<com.tordarel.server.persistent.Monitor> monitors) {
		List<MonitorReference> result = new ArrayList<MonitorReference>();
		for (com.tordarel.server.persistent.Monitor monitor : monitors) {
			result.add(toMonitorReference(dashboardId, monitor));
		}
		return result;
	}

	/**
	 * Converts a list of monitor wrappers to a list of {@link Monitor}
	 * entities.
	 */
	public List<Monitor> toMonitors(long dashboardId, List<MonitorWrapper> monitorWrappers) {
		List<Monitor> result = new ArrayList<>();
		for (MonitorWrapper wrapper : monitorWrappers) {
			result.add(toMonitor(dashboardId, wrapper));
		}
		return result;
	}

	/**
	 * Converts a list of monitor wrappers to a {@link MonitorCollection}.
	 */
	public MonitorCollection toMonitorCollection(long dashboardId, List<MonitorWrapper> monitors) {
		MonitorCollection collection = new MonitorLinks(dashboardId).newMonitorCollection();
		List<Monitor> members = toMonitors(dashboardId, monitors);
		collection.setMembers(members);
		// The total always equals the number of members returned, because no paging is applied.
		collection.setAtTotalItems(members.size());
		return collection;
	}

	/**
	 * Converts persistent monitor to a {@link MonitorStatus}
	 */
	public MonitorStatus toMonitorStatus(com.tordarel.server.persistent.Monitor monitor) {
		MonitorStatus result = new MonitorStatus();
		// Every state other than OK, not just FAIL, is shown to clients as FAIL.
		result.setStatus(monitor.getState() == com.tordarel.server.persistent.Monitor.State.OK ? MonitorStatusEnum.OK : MonitorStatusEnum.FAIL);
		result.setPassing(monitor.getPassingCount());
		result.setFailing(monitor.getErrorCount());
		result.setWarning(monitor.getWarningCount());
		result.setDisabled(monitor.getDisabledCount());
		return result;
	}

	/**
	 * Holds a checked request between validation and entity creation. The three sets are split by
	 * trigger kind so that toPersistentMonitor can cast each one back, and contains() on them
	 * catches duplicate items.
	 */
	private static class MonitorSpec {
		String name = null;
		Dashboard dashboard;
		Set<Trigger> schedules = new HashSet<>();
		Set<Trigger> listeners = new HashSet<>();
		Set<Trigger> dataServices = new HashSet<>();
	}

	private MonitorSpec buildMonitorSpec(long dashboardId, Monitor generatedMonitor) throws MessageException {
		MonitorSpec spec = new MonitorSpec();
		if (UnicodeBlanks.isBlank(generatedMonitor.getName())) {
			throw new MessageException("Name of the monitor is missing");
		}
		spec.name = generatedMonitor.getName();
		spec.dashboard = dashboardService.findPersistentDashboard(dashboardId);

		// The items list is cast through a raw List so that each entry can be read as a
		// MonitorableReference.
		for (MonitorableReference ref : (List<MonitorableReference>) (List) generatedMonitor.getItems()) {
			if (UnicodeBlanks.isBlank(ref.getAtSelf())) {
				throw new MessageException("Monitored item @self is missing");
			}
			String type = ref.getAtType();
			if (UnicodeBlanks.isBlank(type)) {
				throw new MessageException("Monitored item @type is missing");
			}
			try {
				if (type.equals(ScheduleReference.SCHEDULE_TYPE)) {
					ScheduleReference scheduleRef = new ScheduleReference(ref);
					Schedule schedule = scheduleService.findSchedule(scheduleRef.getNumericId());
					// Listing the same schedule twice fails the whole request instead of being
					// silently merged by the set.
					if (spec.schedules.contains(schedule)) {
						throw new MessageException("Duplicate schedule in items", scheduleRef);
					}
					spec.schedules.add(schedule);
				} else if (type.equals(ListenerResource.LISTENER_TYPE)) {
					ListenerResource listenerRef = new ListenerResource(ref);
					TriggerWrapper listenerWrapper = listenerService.findListenerWrapper(listenerRef.getNumericId());
					// Duplicates are compared on the underlying trigger, which is also what gets
					// stored.
					if (spec.listeners.contains(listenerWrapper.getTrigger())) {
						throw new MessageException("Duplicate listener in items", listenerRef);
					}
					spec.listeners.add(listenerWrapper.getTrigger());
				} else if (type.equals(DataServiceEndpoint.DATA_SERVICE_TYPE)) {
					DataServiceEndpoint dsRef = new DataServiceEndpoint(ref);
					TriggerWrapper wrapper = dataServiceService.findDataServiceJob(dsRef.getNumericId());
					if (spec.dataServices.contains(wrapper.getTrigger())) {
						throw new MessageException("Duplicate data service in items", dsRef);
					}
					spec.dataServices.add(wrapper.getTrigger());
				} else {
					throw new MessageException("Could not understand @type " + type);
				}
			} catch (ConflictException e) {
				throw new MessageException("Could not resolve @self " + e.getDetails().getUrl(), e.getDetails(), e);
			} catch (ResourceException e) {
				throw new MessageException("Could not access @self " + e.getDetails().getUrl(), e.getDetails(), e);
			}
		}
		return spec;
	}

	/**
	 * The casts hold because each set is filled only by the branch for its own type in
	 * buildMonitorSpec.
	 */
	private com.tordarel.server.persistent.Monitor toPersistentMonitor(MonitorSpec spec) {
		com.tordarel.server.persistent.Monitor monitor = new com.tordarel.server.persistent.Monitor();
		monitor.setName(spec.name);
		monitor.setDashboard(spec.dashboard);
		for (Trigger trigger : spec.schedules) {
			monitor.getSchedules().add((Schedule) trigger);
		}
		for (Trigger trigger : spec.listeners) {
			monitor.getListeners().add((AbstractEventListener) trigger);
		}
		for (Trigger trigger : spec.dataServices) {
			monitor.getDataServices().add((DataServiceJob) trigger);
		}
		return monitor;
	}

	/**
	 * Returns the worst of alert levels of all failing enabled triggers
	 */
	private MonitorableAlertLevelEnum toAlertLevel(com.tordarel.server.persistent.Monitor monitor) {
		// Only a failed monitor has an alert level. Every other state yields null.
		if (monitor.getState() != com.tordarel.server.persistent.Monitor.State.FAIL) {
			return null;
		}
		// Lower ordinals are more severe. Triggers are checked in the order schedules, listeners,
		// data services, and CRITICAL stops the search early. For example, if the failing
		// schedules are at ordinal 2 and a failing listener is at ordinal 1, the listener's level
		// replaces the schedules' level.
		AlertLevel schedulesAlertLevel = highestAlertLevel(monitor.getSchedules());
		if (schedulesAlertLevel == AlertLevel.CRITICAL) {
			return toMonitorableLevel(schedulesAlertLevel);
		}
		AlertLevel listenersAlertLevel = highestAlertLevel(monitor.getListeners());
		AlertLevel alertLevel = schedulesAlertLevel;
		// A null level means no failing enabled trigger of that kind was found, so it is simply
		// replaced by the next kind's level, even if that is null too.
		if (alertLevel == null || (listenersAlertLevel != null && listenersAlertLevel.ordinal() < alertLevel.ordinal())) {
			alertLevel = listenersAlertLevel;
		}
		if (alertLevel == AlertLevel.CRITICAL) {
			return toMonitorableLevel(alertLevel);
		}
		AlertLevel dataServicesAlertLevel = highestAlertLevel(monitor.getDataServices());
		if (alertLevel == null || (dataServicesAlertLevel != null && dataServicesAlertLevel.ordinal() < alertLevel.ordinal())) {
			alertLevel = dataServicesAlertLevel;
		}
		// The result is null when no enabled trigger is failing, and toMonitorableLevel receives
		// that null.
		return toMonitorableLevel(alertLevel);
	}

	/**
	 * Returns the alert level with the lowest ordinal (most severe) of
	 * failing enabled triggers
	 */
	private <T extends Trigger> AlertLevel highestAlertLevel(Set<T> triggers) {
		// Triggers that are disabled or not FAILING are ignored, and an empty set gives null. A
		// failing trigger with a null level can hold the result only while nothing better has been
		// found: a later non-null level replaces it, but it never replaces a non-null one.
		AlertLevel result = null;
		for (Trigger trigger : triggers) {
			if (trigger.isEnabled() && trigger.getState() == Trigger.State.FAILING) {
				if (result == null || (trigger.getAlertLevel() != null && result.ordinal() > trigger.getAlertLevel().ordinal())) {
					result = trigger.getAlertLevel();
					// No level is more severe than CRITICAL, so the rest of the set is not
					// scanned.
					if (result == AlertLevel.CRITICAL) {
						return result;
					}
				}
			}
		}
		return result;
	}

	/**
	 * These are injected by the container, and no null check protects the lookups and conversions
	 * that use them.
	 */
	@Resource
	public void setDashboardService(DashboardResource dashboardService) {
		this.dashboardService = dashboardService;
	}

	@Resource
	public void setScheduleService(ScheduleResource scheduleService) {
		this.scheduleService = scheduleService;
	}

	@Resource
	public void setListenerService(ListenerService listenerService) {
		this.listenerService = listenerService;
	}

	@Resource
	public void setDataServiceService(DataServiceResource dataServiceService) {
		this.dataServiceService = dataServiceService;
	}

}
