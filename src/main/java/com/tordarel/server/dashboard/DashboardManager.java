/*
 * Serves dashboard reads from the shared Cache and sends writes through the PersistenceService,
 * then passes the result to the cluster-delegating lifecycle handler. Each write method builds a
 * Response, sets the returned dashboard as its bean, adds an info message by key and appends the
 * messages the lifecycle call returns. An exception from persistence or from the lifecycle call is
 * caught and becomes an error message on the same Response, so callers check messages instead of
 * catching exceptions. All three collaborators arrive through setters and must be set before use.
 */
package com.tordarel.server.dashboard;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.exceptions.DashboardNotFoundException;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.List;

import javax.annotation.Resource;

public class DashboardManager {
	
	public final static String BEAN_NAME = "dashboardManager";

	/**
	 * These are message keys, not text: Message.createKeyMsg attaches them to Responses, with the
	 * plain keys used on success and the NOT_ keys on failure.
	 */
	private final static String CREATED_MSG_KEY = "MSG_DASHBOARD_CREATED";
	private final static String NOT_CREATED_MSG_KEY = "MSG_DASHBOARD_NOT_CREATED";
	private final static String UPDATED_MSG_KEY = "MSG_DASHBOARD_UPDATED";
	private final static String NOT_UPDATED_MSG_KEY = "MSG_DASHBOARD_NOT_UPDATED";
	private final static String DELETED_MSG_KEY = "MSG_DASHBOARD_DELETED";
	private final static String NOT_DELETED_MSG_KEY = "MSG_DASHBOARD_NOT_DELETED";
	
	private PersistenceService persistenceService;
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
	private Cache cache;

	public DashboardManager() {
	}
	
	/**
	 * Reads only from the cache, with no persistence call and no messages added; whatever the
	 * cache returns, including an empty list, becomes the bean unchanged.
	 */
	public Response<List<Dashboard>> getDashboards() {
		Response<List<Dashboard>> resp = new Response<List<Dashboard>>();
		List<Dashboard> dashboards = cache.getDashboards();
		resp.setBean(dashboards);
		return resp;
	}
	
	/**
	 * There is no not-found handling here: whatever the cache returns for the id, including null,
	 * becomes the bean.
	 */
	public Response<Dashboard> getDashboardById(long id) {
		Response<Dashboard> resp = new Response<Dashboard>();
		Dashboard dashboard = cache.getDashboardById(id);
		resp.setBean(dashboard);
		return resp;
	}
	
	public Response<Dashboard> createDashboard(Dashboard dashboard) {
		Response<Dashboard> resp = new Response<Dashboard>();
		try {
			// Persisting comes first, so the lifecycle step below receives the instance returned
			// by the service rather than the caller's argument.
			Dashboard persistedDashboard = persistenceService.createDashboard(dashboard);
			resp.setBean(persistedDashboard);
			resp.addMessage(Message.createKeyMsg(MessageType.info, CREATED_MSG_KEY));
			
			// handle created dashboard
			resp.addMessages(clusterDelegatingLifecycleAware.created(persistedDashboard));
			
		} catch (Exception e) {
			// If persistence succeeded but the lifecycle call threw, the bean and info message set
			// above stay on the Response next to this error message.
			resp.addMessage(Message.createKeyMsg(MessageType.error, NOT_CREATED_MSG_KEY, e));
		}
		return resp;
	}
	
	public Response<Dashboard> updateDashboard(Dashboard dashboard) {
		Response<Dashboard> resp = new Response<Dashboard>();
		try {
			Dashboard persistedDashboard = persistenceService.updateDashboard(dashboard);
			resp.setBean(persistedDashboard);
			resp.addMessage(Message.createKeyMsg(MessageType.info, UPDATED_MSG_KEY));
			
			// handle updated dashboard
			resp.addMessages(clusterDelegatingLifecycleAware.updated(persistedDashboard));
			
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, NOT_UPDATED_MSG_KEY, e));
		}
		return resp;
	}
	
	public Response<Dashboard> deleteDashboard(Dashboard dashboard) {
		Response<Dashboard> resp = new Response<Dashboard>();
		try {
			// The service returns nothing here, so the bean stays unset and the lifecycle delete
			// step receives the caller's own instance.
			persistenceService.deleteDashboard(dashboard);
			resp.addMessage(Message.createKeyMsg(MessageType.info, DELETED_MSG_KEY));
			
			// handle deleted dashboard
			resp.addMessages(clusterDelegatingLifecycleAware.deleted(dashboard));
			
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, NOT_DELETED_MSG_KEY, e));
		}
		return resp;
	}
	
	public Response<Dashboard> copyDashboard(long id) {
		Response<Dashboard> resp = new Response<Dashboard>();
		try {
			// A copy counts as a new dashboard, so it reuses the created message key and the
			// created lifecycle event.
			Dashboard copiedDashboard = persistenceService.copyDashboard(id);
			resp.setBean(copiedDashboard);
			resp.addMessage(Message.createKeyMsg(MessageType.info, CREATED_MSG_KEY));
			
			// handle created dashboard
			resp.addMessages(clusterDelegatingLifecycleAware.created(copiedDashboard));
			
		} catch (DashboardNotFoundException e) {
			// source dashboard not found, no response is returned
			return null;
		} catch (Exception e) {
			resp.addMessage(Message.createKeyMsg(MessageType.error, NOT_CREATED_MSG_KEY, e));
		}
		// Reached on success or on any failure other than a missing source, which returns null
		// instead, so callers must check for null before reading messages.
		return resp;
	}

	
	@Resource(name = "persistenceService")
	public void setPersistenceService(final PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@Resource
	public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
		this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
	}
	
	@Resource
	public void setCache(final Cache cache) {
		this.cache = cache;
	}
	
}
