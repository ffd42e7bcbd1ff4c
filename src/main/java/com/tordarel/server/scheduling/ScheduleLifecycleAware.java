/*
 * Handles a Schedule's lifecycle events. The pre-hooks validate the schedule through
 * ScheduleManager and return its messages in a Response, and the post-hooks reset caches and clean
 * up related state. On create and delete, a schedule whose task is a health check also evicts the
 * cached sandboxes map and the library of the task's sandbox. Deletion additionally clears the
 * schedule's health history and, outside a reentrancy-guarded operation, notifies the monitor
 * manager.
 */
package com.tordarel.server.scheduling;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.healthmonitor.HealthMonitor;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.library.Library;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.lifecycle.cluster.ReentrancyGuardLifecycleAware;
import com.tordarel.server.monitor.MonitorManager;
import com.tordarel.server.persistent.Schedule;
import com.tordarel.server.persistent.Task;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Optional;

import javax.annotation.Resource;

public class ScheduleLifecycleAware extends LifecycleAwareBase<Schedule, Schedule> {
	
	private Cache cache;
	private ScheduleManager scheduleManager;
	private HealthMonitor healthMonitor;
	private MonitorManager monitorManager;
	private LibraryManager libraryManager;

	@Override
	public Response<Schedule> preCreate(Schedule schedule) {
		// With no library supplied, validation runs with an empty Optional.
		return preCreate(schedule, Optional.empty());
	}

	public Response<Schedule> preCreate(Schedule schedule, Optional<Library> library) {
		Response<Schedule> resp = new Response<>();
		resp.addMessages(scheduleManager.validateSchedule(schedule, library));
		return resp;
	}
	
	@Override
	public Response<Schedule> created(Schedule schedule) {
		cache.resetSchedulesCache(false);
		// The dashboards cache is reset only when the new schedule has monitors attached.
		if (!schedule.getMonitors().isEmpty()) {
			cache.resetDashboardsCache(false);
		}
		clearHealthCheckResources(schedule);
		return new Response<>();
	}
	
	@Override
	public Response<Schedule> preUpdate(Schedule schedule) {
		Response<Schedule> resp = new Response<>();
		resp.addMessages(scheduleManager.validateSchedule(schedule));
		return resp;
	}

	@Override
	public Response<Schedule> updated(Schedule schedule) {
		// An update resets only the schedules cache. Health-check resources are not cleared here,
		// unlike create and delete.
		cache.resetSchedulesCache(false);
		return new Response<>();
	}
	
	@Override
	public Response<Schedule> deleted(Schedule schedule) {
		cache.resetSchedulesCache(false);
		// Health history is keyed by the schedule id, so it is removed for this schedule alone.
		healthMonitor.clearHistory(TriggerKey.createSchedule(schedule.getId()));
		// The monitor notification is skipped while ReentrancyGuardLifecycleAware reports an
		// operation in progress.
		if(ReentrancyGuardLifecycleAware.isNotInProgress()) {
			monitorManager.onTriggerRemoved(schedule);
		}
		clearHealthCheckResources(schedule);
		return new Response<>();
	}
	
	private void clearHealthCheckResources(Schedule schedule) {
		Task task = schedule.getTask();
		// A schedule without a task, or with a task of another type, leaves the caches untouched.
		if (task != null && task.getTaskType() == Task.TaskType.health_check) {
			cache.resetCachedSandboxesMap(false);
			libraryManager.removeLibraryFromCache(task.getSandbox());
		}
	}

	@Resource
	public void setScheduleManager(ScheduleManager scheduleManager) {
		this.scheduleManager = scheduleManager;
	}

	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	@Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}

	@Resource
	public void setMonitorManager(MonitorManager monitorManager) {
		this.monitorManager = monitorManager;
	}

	@Resource
	public void setLibraryManager(LibraryManager libraryManager) {
		this.libraryManager = libraryManager;
	}

}
