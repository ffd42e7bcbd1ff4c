/*
 * Handles data set create, update and delete callbacks by casting the untyped object to DataSet
 * and forwarding it to a typed handler. Every event resets the shared data set cache with a false
 * flag. A delete also invalidates that data set in the stats cache. Both caches come in through
 * @Resource setters and must be injected before any event arrives. Each handler returns a new
 * empty Response.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

public class DataSetCacheHandler extends LifecycleAwareBase {

    private Cache cache;
    private DataSetStatsCache statsCache;

    public Response<DataSet> handleCreated(DataSet dataSet) {
        cache.resetDataSetsCache(false);
        return new Response<DataSet>();
    }

    public Response<DataSet> handleUpdated(DataSet dataSet) {
        cache.resetDataSetsCache(false);
        return new Response<DataSet>();
    }

    public Response<DataSet> handleDeleted(DataSet dataSet) {
        cache.resetDataSetsCache(false);
        statsCache.invalidate(dataSet);
        return new Response<DataSet>();
    }

    @Resource
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    @Resource
    public void setDataSetStatsCache(DataSetStatsCache statsCache) {
        this.statsCache = statsCache;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Response deleted(Object obj) {
        // An argument that is not a DataSet fails with ClassCastException here, before any cache
        // is touched.
        return handleDeleted((DataSet) obj);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Response updated(Object obj) {
        return handleUpdated((DataSet) obj);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public Response created(Object obj) {
        return handleCreated((DataSet) obj);
    }

}
