package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.NodeStatus;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Criteria for listing node runs; null fields do not restrict.
 */
public final class NodeRunFilter implements CopySupport<NodeRunFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String nodeId;
	/** status of the node run's latest node status */
	private List<NodeStatus.Status> statusList;
	/** true: runs not shut down yet */
	private Boolean emptyShutdownTime;
	/** shut down before */
	private Date shutdownTimeTo;
	/** self-checked at or after */
	private Date selfCheckTimeFrom;

	public Date getSelfCheckTimeFrom() {
		return selfCheckTimeFrom;
	}

	public void setSelfCheckTimeFrom(Date selfCheckTimeFrom) {
		this.selfCheckTimeFrom = selfCheckTimeFrom;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public List<NodeStatus.Status> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<NodeStatus.Status> statusList) {
		this.statusList = statusList;
	}

	public Boolean getEmptyShutdownTime() {
		return emptyShutdownTime;
	}

	public void setEmptyShutdownTime(Boolean emptyShutdownTime) {
		this.emptyShutdownTime = emptyShutdownTime;
	}

	public Date getShutdownTimeTo() {
		return shutdownTimeTo;
	}

	public void setShutdownTimeTo(Date shutdownTimeTo) {
		this.shutdownTimeTo = shutdownTimeTo;
	}

	/**
	 * A bare null argument is ambiguous between the two setStatusList overloads, so cast it to
	 * pick one.
	 */
	public void setStatusList(NodeStatus.Status... statuses) {
		// Arrays.asList returns a fixed-size list backed by the array, so add or remove throw.
		// Calling with no arguments gives an empty list, not null.
		this.statusList = statuses == null ? null : Arrays.asList(statuses);
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public NodeRunFilter createCopy() {
		try {
			return (NodeRunFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "NodeRunFilter[" + "nodeId=" + nodeId + ", " + "statusList=" + statusList + ", " + "emptyShutdownTime=" + emptyShutdownTime + ", " + "shutdownTimeTo=" + shutdownTimeTo + "]";
	}
}
