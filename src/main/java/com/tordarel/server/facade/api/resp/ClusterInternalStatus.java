package com.tordarel.server.facade.api.resp;

import com.tordarel.server.facade.api.misc.JobInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the cluster as this node sees it: the nodes and the jobs running on them.
 */
public class ClusterInternalStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	/** the node that gathered the status */
	private String clusterNodeId;
	private List<NodeInfoHolder> clusterNodes = new ArrayList<>();
	private List<JobInfo> runningJobsList = new ArrayList<>();
	/**
	 * Defaults to the time the object was created.
	 */
	private long timestamp = System.currentTimeMillis();

	/**
	 * @return the nodes by node id, in the list order
	 */
	public Map<String, NodeInfoHolder> getClusterNodesMap() {
		// LinkedHashMap keeps list order. On a duplicate node ID the later holder replaces the
		// value but keeps the first position.
		Map<String, NodeInfoHolder> map = new LinkedHashMap<>();
		for (NodeInfoHolder node : clusterNodes) {
			map.put(node.getNodeId(), node);
		}
		return map;
	}

	/**
	 * @return the running jobs by run id (as text)
	 */
	public Map<String, JobInfo> getRunningJobsInfo() {
		// Both maps are built from runningJobsList, split by whether finished is null.
		return byRunId(runningJobsList, false);
	}

	/**
	 * @return the finished jobs still listed, by run id (as text)
	 */
	public Map<String, JobInfo> getDoneJobsInfo() {
		return byRunId(runningJobsList, true);
	}

	private static Map<String, JobInfo> byRunId(List<JobInfo> jobs, boolean finished) {
		Map<String, JobInfo> map = new LinkedHashMap<>();
		for (JobInfo job : jobs) {
			if ((job.getFinished() != null) == finished) {
				// Run IDs become text keys. On a duplicate run ID the later job wins.
				map.put(String.valueOf(job.getRunId()), job);
			}
		}
		return map;
	}

	public String getClusterNodeId() {
		return clusterNodeId;
	}

	public void setClusterNodeId(String clusterNodeId) {
		this.clusterNodeId = clusterNodeId;
	}

	public List<NodeInfoHolder> getClusterNodes() {
		return clusterNodes;
	}

	/**
	 * Stores the given list itself, not a copy.
	 */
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
