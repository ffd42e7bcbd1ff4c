/*
 * Keeps the injected configuration categories, reports their statuses and applies property updates
 * to one category chosen by type. After an update it refreshes every other category that depends
 * on the updated one, then runs the worker periodic checks. As a server event listener, it clears
 * the WORKER category's awaited worker restart when a worker reaches the STARTING state.
 */
package com.tordarel.server.config;

import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.worker.check.WorkerConfigMonitor;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

public class ConfigurationService implements ServerEventListener {
	
	/**
	 * This list is injected through setCategories, and getCategory searches it in order.
	 */
	private List<ConfigurationCategory> categories;
	
	/**
	 * The filter is created lazily on the first getNotificationFilter call.
	 */
	private WorkerStateChangedFilter notificationFilter;
	
	private WorkerConfigMonitor workerCheckerManager;

	public List<CategoryStatus> getConfigurationStatus() {
		List<CategoryStatus> statuses = new ArrayList<>();
		for (ConfigurationCategory cat: categories) {
			statuses.add(new CategoryStatus(cat));
		}
		return statuses;
	}

	public Response<CategoryStatus> updateCategory(ConfigurationCategoryType type,
			List<CommentedProperty> properties) {
		Response<CategoryStatus> message = new Response<>();
		
		// getCategory yields null for a type with no category in the list, so such a type ends in
		// a NullPointerException on the next line.
		ConfigurationCategory category = getCategory(type);
		
		message.addMessages(category.performUpdate(properties));
		
		// refresh the status of categories that depend on the updated one
		for (ConfigurationCategory dependentCategory: categories) {
			// With the default dependsOn of AbstractConfigurationCategory, an update of the
			// CONFIG_FILE category refreshes every other category, while an update of any other
			// type refreshes none.
			if (dependentCategory != category && dependentCategory.dependsOn(category)) {
				dependentCategory.updateStatus();
			}
		}
		// These checks run after the dependents are refreshed and before the WORKER status refresh
		// below.
		workerCheckerManager.runPeriodicChecks();
		
		// in case of worker config update, update the status immediately
    	if (type == ConfigurationCategoryType.WORKER) {
    		category.updateStatus();
    	}
		
		// The returned status is built after all refreshes, so it reflects the update.
		message.setBean(new CategoryStatus(category));
		
		return message;
	}
	
	public Response<CategoryStatus> updateCategoryStatus(ConfigurationCategoryType type) {
		Response<CategoryStatus> message = new Response<>();
		ConfigurationCategory category = getCategory(type);
		message.addMessages(category.updateStatus());
		message.setBean(new CategoryStatus(category));
		return message;
	}
	
	/**
	 * The first category of the matching type wins, and null is returned when none matches.
	 */
	public ConfigurationCategory getCategory(ConfigurationCategoryType type) {
		for (ConfigurationCategory cc: categories) {
			if (cc.getType() == type) {
				return cc;
			}
		}
		return null;
	}
	

	@Override
	public NotificationFilter getNotificationFilter() {
		if (notificationFilter == null) {
			notificationFilter = new WorkerStateChangedFilter();
		}
		return notificationFilter;
	}

	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof WorkerStateChangedEvent) {
			// A worker entering STARTING means the awaited restart is happening, so the flag set
			// by a worker configuration update is cleared.
			if (((WorkerStateChangedEvent)event).getNewState() == WorkerLifeCycleImpl.WorkerState.STARTING) {
				getCategory(ConfigurationCategoryType.WORKER).setWorkerRestartAwaited(false);
			}
		}
	}
	
	/**
	 * Accepts only WorkerStateChangedEvent, the same type that notifyListener tests for.
	 */
	private static class WorkerStateChangedFilter implements NotificationFilter {

		@Override
		public boolean canNotify(IServerEvent event) {
			return event instanceof WorkerStateChangedEvent;
		}
		
	}
	
	@Resource
	public void setCategories(List<ConfigurationCategory> categories) {
		this.categories = categories;
	}

	@Resource
	public void setWorkerCheckerManager(WorkerConfigMonitor workerCheckerManager) {
		this.workerCheckerManager = workerCheckerManager;
	}

}
