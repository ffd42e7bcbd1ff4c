package com.tordarel.server.facade.api.resp;

import com.tordarel.server.persistent.NodeRun;
import com.tordarel.server.persistent.NodeStatus;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * What this node knows about a cluster node: the node's info received over the asynchronous
 * messaging and over the synchronous (HTTP) API, its current node run and latest node status from
 * the database, and its history of heartbeats and statistics.
 */
public class NodeInfoHolder implements Serializable {

	/**
	 * Changing this value breaks deserialization of holders written with the old value.
	 */
	private static final long serialVersionUID = 3304716651908460287L;

	/** status name used when the node runs but has no worker available */
	public static final String STATUS_NO_WORKER = "NO_WORKER";

	private NodeInfo asyncInfo;
	private NodeInfo syncInfo;
	private NodeRun nodeRun;
	private long nodeRunFetchTime;
	private NodeStatus nodeStatus;
	/**
	 * Both lists default to an immutable empty list, so readers get an empty list rather than null
	 * until a setter runs, and adding to the default throws.
	 */
	private List<NodeInfo> heartBeatHistory = Collections.emptyList();
	private List<NodeStats> stats = Collections.emptyList();
	/**
	 * Transient, so a deserialized holder has no supplier and getStats returns the stored list.
	 */
	private transient Supplier<List<NodeStats>> statsSupplier;

	public NodeInfo getAsyncInfo() {
		return asyncInfo;
	}

	public void setAsyncInfo(NodeInfo asyncInfo) {
		this.asyncInfo = asyncInfo;
	}

	public NodeInfo getSyncInfo() {
		return syncInfo;
	}

	public void setSyncInfo(NodeInfo syncInfo) {
		this.syncInfo = syncInfo;
	}

	/**
	 * @return true when the node's info came over the asynchronous messaging
	 */
	public boolean isAsyncAvailable() {
		return asyncInfo != null;
	}

	/**
	 * @return true when the node's info came over the synchronous API
	 */
	public boolean isSyncAvailable() {
		return syncInfo != null;
	}

	/**
	 * @return the freshest info of the node: the synchronous one if any, else the asynchronous one
	 */
	public NodeInfo getNodeInfo() {
		return syncInfo != null ? syncInfo : asyncInfo;
	}

	/**
	 * @return the id of the node, from its info or its node run
	 */
	public String getNodeId() {
		NodeInfo info = getNodeInfo();
		if (info != null) {
			return info.getNodeId();
		}
		// With no info from either channel, the id comes from the node run, or is null if there is
		// none.
		return nodeRun != null ? nodeRun.getNodeId() : null;
	}

	public String getHttpUrl() {
		NodeInfo info = getNodeInfo();
		// Falls back to the node run also when the info exists but carries no URL.
		if (info != null && info.getHttpUrl() != null) {
			return info.getHttpUrl();
		}
		return nodeRun != null ? nodeRun.getHttpUrl() : null;
	}

	public NodeRun getNodeRun() {
		return nodeRun;
	}

	public void setNodeRun(NodeRun nodeRun) {
		this.nodeRun = nodeRun;
	}

	public Long getNodeRunId() {
		return nodeRun == null ? null : nodeRun.getId();
	}

	/**
	 * @return when the node run was read from the database (milliseconds since the epoch)
	 */
	public long getNodeRunFetchTime() {
		return nodeRunFetchTime;
	}

	public void setNodeRunFetchTime(long nodeRunFetchTime) {
		this.nodeRunFetchTime = nodeRunFetchTime;
	}

	public NodeStatus getNodeStatus() {
		return nodeStatus;
	}

	public void setNodeStatus(NodeStatus nodeStatus) {
		this.nodeStatus = nodeStatus;
	}

	/**
	 * @return the status of the node run, UNKNOWN when there is none
	 */
	public NodeStatus.Status getStatus() {
		// The node run's status takes precedence over the node status. The final UNKNOWN fallback
		// means this never returns null, so getNodeStatusWithWorker can call name() on it.
		if (nodeRun != null && nodeRun.getStatus() != null) {
			return nodeRun.getStatus();
		}
		return nodeStatus != null && nodeStatus.getStatus() != null ? nodeStatus.getStatus() : NodeStatus.Status.UNKNOWN;
	}

	/**
	 * @return the name of the node's status, or {@link #STATUS_NO_WORKER} when the node is ready but
	 *         its enabled worker is not available
	 */
	public String getNodeStatusWithWorker() {
		NodeStatus.Status status = getStatus();
		NodeInfo info = getNodeInfo();
		// All of these must hold: the node is READY, its info is known, its worker is enabled, and
		// no worker is available.
		if (status == NodeStatus.Status.READY && info != null && info.isWorkerEnabled() && info.isNoAvailableWorker()) {
			return STATUS_NO_WORKER;
		}
		return status.name();
	}

	public boolean isSuspendedNode() {
		NodeInfo info = getNodeInfo();
		// Whenever info exists, it decides the answer, even if the database status says otherwise.
		return info != null ? info.isSuspendedNode() : getStatus() == NodeStatus.Status.SUSPENDED;
	}

	public boolean isInvalidNode() {
		NodeInfo info = getNodeInfo();
		return info != null ? info.isInvalidNode() : getStatus() == NodeStatus.Status.INVALID;
	}

	/**
	 * @return ids of the nodes this node reaches over the asynchronous messaging (from its latest
	 *         node status)
	 */
	public Set<String> getAsyncAccessibleNodes() {
		return toSet(nodeStatus == null ? null : nodeStatus.getAsyncAccessibleNodes());
	}

	public Set<String> getSyncAccessibleNodes() {
		return toSet(nodeStatus == null ? null : nodeStatus.getSyncAccessibleNodes());
	}

	/**
	 * @return the node ids of the comma separated list; empty for null
	 */
	private static Set<String> toSet(String nodeIds) {
		// Keeps the first-seen order and drops duplicates and blank entries. For example, " a,
		// b,,a" yields [a, b].
		Set<String> result = new LinkedHashSet<>();
		if (nodeIds != null) {
			for (String id : nodeIds.split(",")) {
				if (!id.trim().isEmpty()) {
					result.add(id.trim());
				}
			}
		}
		return result;
	}

	public List<NodeInfo> getHeartBeatHistory() {
		return heartBeatHistory;
	}

	public void setHeartBeatHistory(List<NodeInfo> heartBeatHistory) {
		this.heartBeatHistory = heartBeatHistory;
	}

	/**
	 * @return the statistics of the node: from the supplier (the live history of this node) when
	 *         set, the stored list otherwise
	 */
	public List<NodeStats> getStats() {
		if (statsSupplier != null) {
			// The supplier's result is returned as is, without a copy, and the stored list is
			// ignored.
			return statsSupplier.get();
		}
		return stats;
	}

	public void setStats(List<NodeStats> stats) {
		this.stats = stats;
	}

	public void setStatsSupplier(Supplier<List<NodeStats>> statsSupplier) {
		this.statsSupplier = statsSupplier;
	}

	@Override
	public String toString() {
		return "NodeInfoHolder[" + getNodeId() + ", " + getStatus() + ", async " + isAsyncAvailable() + ", sync " + isSyncAvailable() + "]";
	}
}
