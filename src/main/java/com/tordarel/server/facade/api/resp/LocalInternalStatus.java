package com.tordarel.server.facade.api.resp;

import java.io.Serializable;
import com.tordarel.server.persistent.NodeRun;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * State of this node: its id, cluster group, its own info and the infos of the cluster nodes it knows.
 */
public class LocalInternalStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String clusterNodeId;
	private String clusterGroupName;
	private NodeInfo localNodeInfo;
	/**
	 * Starts empty. The setter stores the given list itself.
	 */
	private List<NodeInfo> clusterNodesInfoList = new ArrayList<>();
	/** partitioned (distributed) sandboxes and jobs are possible: clustering is enabled */
	private boolean partitioningEnabled;
	/** the current run of this node */
	private NodeRun nodeRun;
	/**
	 * Defaults to the time the object was created.
	 */
	private long timestamp = System.currentTimeMillis();

	public NodeRun getNodeRun() {
		return nodeRun;
	}

	public void setNodeRun(NodeRun nodeRun) {
		this.nodeRun = nodeRun;
	}

	public boolean isPartitioningEnabled() {
		return partitioningEnabled;
	}

	public void setPartitioningEnabled(boolean partitioningEnabled) {
		this.partitioningEnabled = partitioningEnabled;
	}

	public String getClusterNodeId() {
		return clusterNodeId;
	}

	public void setClusterNodeId(String clusterNodeId) {
		this.clusterNodeId = clusterNodeId;
	}

	public String getClusterGroupName() {
		return clusterGroupName;
	}

	public void setClusterGroupName(String clusterGroupName) {
		this.clusterGroupName = clusterGroupName;
	}

	public NodeInfo getLocalNodeInfo() {
		return localNodeInfo;
	}

	public void setLocalNodeInfo(NodeInfo localNodeInfo) {
		this.localNodeInfo = localNodeInfo;
	}

	public List<NodeInfo> getClusterNodesInfoList() {
		return clusterNodesInfoList;
	}

	public void setClusterNodesInfoList(List<NodeInfo> clusterNodesInfoList) {
		this.clusterNodesInfoList = clusterNodesInfoList;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return ids of the known cluster nodes that are valid (not invalid nodes)
	 */
	public List<String> getValidClusterNodeIds() {
		// Keeps list order and returns a new list on every call.
		return clusterNodesInfoList.stream().filter(info -> !info.isInvalidNode()).map(NodeInfo::getNodeId).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		// partitioningEnabled and nodeRun are not included.
		return "LocalInternalStatus[" + "clusterNodeId=" + clusterNodeId + ", " + "clusterGroupName=" + clusterGroupName + ", " + "localNodeInfo=" + localNodeInfo + ", " + "clusterNodesInfoList=" + clusterNodesInfoList + ", " + "timestamp=" + timestamp + "]";
	}
}
