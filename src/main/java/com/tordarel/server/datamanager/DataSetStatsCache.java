/*
 * Caches per data set the record counts by status and the last-load info, loading each lazily from
 * DataManagerPersistence in getStats. Change hooks remove entries and, when asked, start a cluster
 * event; notifyListener handles such events by removing the same entries with broadcasting off, so
 * handling an event sends no further one. Both maps are concurrent, and computeIfAbsent runs a
 * load at most once per missing key.
 */
package com.tordarel.server.datamanager;

import com.tordarel.server.cluster.event.DataSetClusterEvent;
import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.persistent.DataSet;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

/**
 * Caches statistics of data sets. 
 */
public class DataSetStatsCache implements ServerEventListener {
	
	public static class LastLoadInfo {
		Instant lastLoadTimestamp;
		long lastLoadRecords;
	}
	
	public static class StatusCounts {
		long newRecords;
		long editedRecords;
		long approvedRecords;
		long committedRecords;
	}

	private DataManagerPersistence dataManagerPersistence;
	private ClusterEventCreator clusterEventCreator;
	private Map<DataSet, StatusCounts> statusCountsCache;
	private Map<DataSet, LastLoadInfo> lastLoadCache;
	
	public DataSetStatsCache() {
		this.statusCountsCache = new ConcurrentHashMap<>();
		this.lastLoadCache = new ConcurrentHashMap<>();
	}
	
	public DataSetStats getStats(DataSet dataSet) {
		// An entry stays until a remove method runs; the next request after that queries
		// persistence again.
		StatusCounts statusCounts = statusCountsCache.computeIfAbsent(dataSet, dataset -> loadStatusCounts(dataset));
		LastLoadInfo lastLoadInfo = lastLoadCache.computeIfAbsent(dataSet, dataset -> loadLastLoad(dataset));
		return buildStats(statusCounts, lastLoadInfo);
	}
	
	/**
	 * Drops only the status counts, keeping last-load info.
	 */
	public void invalidateStatusCounts(DataSet dataSet, boolean sendClusterNotification) {
        statusCountsCache.remove(dataSet);
		if (sendClusterNotification) {
			clusterEventCreator.startDataSetContentModified(dataSet, false, false, true);
        }
	}
	
	/**
	 * A load affects both statistics, so both entries are dropped.
	 */
	public void onRecordsLoaded(DataSet dataSet, boolean sendClusterNotification) {
        statusCountsCache.remove(dataSet);
        lastLoadCache.remove(dataSet);
        if (sendClusterNotification) {
        	clusterEventCreator.startDataSetContentModified(dataSet, true, false, false);
        }
	}

	public void onRecordsStatusChanged(DataSet dataSet, boolean sendClusterNotification) {
        statusCountsCache.remove(dataSet);
		if (sendClusterNotification) {
			clusterEventCreator.startDataSetContentModified(dataSet, false, true, false);
        }
	}

	/**
	 * Invalidates cached values for {@code dataSet}.
	 */
	public void invalidate(DataSet dataSet) {
		// Drops both entries and, unlike the hooks above, sends nothing to the cluster.
		statusCountsCache.remove(dataSet);
		lastLoadCache.remove(dataSet);
	}
	
	private DataSetStats buildStats(StatusCounts statusCounts, LastLoadInfo lastLoadInfo) {
		DataSetStats result = new DataSetStats();
		result.setNewRecords(statusCounts.newRecords);
		result.setApprovedRecords(statusCounts.approvedRecords);
		result.setEditedRecords(statusCounts.editedRecords);
		result.setCommittedRecords(statusCounts.committedRecords);
		result.setLastLoadTimestamp(lastLoadInfo.lastLoadTimestamp);
		result.setLastLoadRecords(lastLoadInfo.lastLoadRecords);
		return result;
	}
    
    @Override
    public NotificationFilter getNotificationFilter() {
        return null;
    }

    @Override
    public void notifyListener(IServerEvent event) {
        // Other event types are ignored; the flags are tested independently, so one event can run
        // several handlers.
        if (event instanceof DataSetClusterEvent) {
        	DataSetClusterEvent clusterEvent = (DataSetClusterEvent) event;
        	DataSet dataSet = clusterEvent.getDataSet();
        	if (clusterEvent.isRecreate()) {
        		onRecordsLoaded(dataSet, false);
        	}
        	if (clusterEvent.isRefresh()) {
        		onRecordsStatusChanged(dataSet, false);
        	}
        	if (clusterEvent.isPurge()) {
        		invalidateStatusCounts(dataSet, false);
        	}
        }
    }

	/**
	 * Queries records counts for all values of {@code status}. 
	 */
	private StatusCounts loadStatusCounts(DataSet dataSet) {
		return dataManagerPersistence.getStatusCounts(dataSet);
	}

	/**
	 * Queries timestamp and (re)loaded records count of the last load.
	 */
	private LastLoadInfo loadLastLoad(DataSet dataSet) {
		return dataManagerPersistence.getLastLoad(dataSet);
	}
	
	@Resource(name="dataManagerPersistence") 
	public void setDataManagerPersistence(DataManagerPersistence dataManagerPersistence) {
		this.dataManagerPersistence = dataManagerPersistence;
	}

	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}

}
