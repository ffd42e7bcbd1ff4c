/*
 * Resets four caches held by the injected Cache whenever a dashboard is created, updated or
 * deleted, then wraps the same dashboard in a Response. Each lifecycle override delegates to its
 * public handle method, and all three handle methods share one reset routine. The cache must be
 * set before any event arrives, or the reset fails with a NullPointerException.
 */
package com.tordarel.server.dashboard;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.Dashboard;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

public class DashboardCacheInvalidator extends LifecycleAwareBase<Dashboard, Dashboard> {

	private Cache cache;

	@Override
	public Response<Dashboard> created(Dashboard obj) {
		return handleCreated(obj);
	}

	@Override
	public Response<Dashboard> updated(Dashboard obj) {
		return handleUpdated(obj);
	}

	@Override
	public Response<Dashboard> deleted(Dashboard obj) {
		return handleDeleted(obj);
	}

	public Response<Dashboard> handleCreated(Dashboard obj) {
		resetCaches(obj);
		return new Response<Dashboard>(obj);
	}

	public Response<Dashboard> handleUpdated(Dashboard obj) {
		resetCaches(obj);
		return new Response<Dashboard>(obj);
	}

	public Response<Dashboard> handleDeleted(Dashboard obj) {
		resetCaches(obj);
		return new Response<Dashboard>(obj);
	}

	/**
	 * The dashboard argument is not used. Every event clears the whole schedules, event listener,
	 * data service job and dashboard caches, and each reset gets the same false flag.
	 */
	private void resetCaches(Dashboard obj) {
		cache.resetSchedulesCache(false);
		cache.resetAllEventListenersCache(false);
		cache.resetDataServiceJobsCache(false);
		cache.resetDashboardsCache(false);
	}

	@Resource
	public void setCache(final Cache cache) {
		this.cache = cache;
	}
	
}
