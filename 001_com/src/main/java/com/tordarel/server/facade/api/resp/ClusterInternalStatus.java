package com.tordarel.server.facade.api.resp;

import com.tordarel.server.facade.api.misc.JobInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * State of the cluster as this node sees it: the nodes and the jobs running on them.
 */
public class ClusterInternalStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<NodeInfoHolder> clusterNodes = new ArrayList<>();
	private List<JobInfo> runningJobsList = new ArrayList<>();
	private long timestamp = System.currentTimeMillis();

	public List<NodeInfoHolder> getClusterNodes() {
		return clusterNodes;
	}

	public void setClusterNodes(List<NodeInfoHolder> clusterNodes) {
		this.clusterNodes = clusterNodes;
	}

	public List<JobInfo> getRunningJobsList() {
		return runningJobsList;
	}

	public void setRunningJobsList(List<JobInfo> runningJobsList) {
		this.runningJobsList = runningJobsList;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return "ClusterInternalStatus[" + "clusterNodes=" + clusterNodes + ", " + "runningJobsList=" + runningJobsList + ", " + "timestamp=" + timestamp + "]";
	}
}
