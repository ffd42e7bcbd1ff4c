/*
 * Holds optional criteria for listing node statuses, filled through setters and read back through
 * getters by the listing code. Several criteria come in a single-value form and a list form (id
 * and ids, nodeRunId and nodeRunIdsList, status and statusList). createCopy gives a separate
 * holder whose lists are still shared, so scalar fields of a copy can change without touching the
 * original.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;
import com.tordarel.server.persistent.NodeStatus;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Criteria for listing node statuses; null fields do not restrict.
 */
public final class NodeStatusFilter implements CopySupport<NodeStatusFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Single-value and list forms are separate fields; setting one does not clear the other.
	 */
	private Long id;
	private List<Long> ids;
	private String nodeId;
	private Long nodeRunId;
	private List<Long> nodeRunIdsList;
	private NodeStatus.Status status;
	private List<NodeStatus.Status> statusList;
	private Date updateTimeFrom;
	private Date updateTimeTo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Long getNodeRunId() {
		return nodeRunId;
	}

	public void setNodeRunId(Long nodeRunId) {
		this.nodeRunId = nodeRunId;
	}

	public List<Long> getNodeRunIdsList() {
		return nodeRunIdsList;
	}

	public void setNodeRunIdsList(List<Long> nodeRunIdsList) {
		this.nodeRunIdsList = nodeRunIdsList;
	}

	public NodeStatus.Status getStatus() {
		return status;
	}

	public void setStatus(NodeStatus.Status status) {
		this.status = status;
	}

	public List<NodeStatus.Status> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<NodeStatus.Status> statusList) {
		this.statusList = statusList;
	}

	public Date getUpdateTimeFrom() {
		return updateTimeFrom;
	}

	public void setUpdateTimeFrom(Date updateTimeFrom) {
		this.updateTimeFrom = updateTimeFrom;
	}

	public Date getUpdateTimeTo() {
		return updateTimeTo;
	}

	public void setUpdateTimeTo(Date updateTimeTo) {
		this.updateTimeTo = updateTimeTo;
	}

	/**
	 * Arrays.asList wraps the given array in a fixed-size list, so setStatusList(A, B) stores a
	 * two-element list on which add throws UnsupportedOperationException. A call with no arguments
	 * stores an empty list, not null. A bare null argument matches both overloads and will not
	 * compile without a cast.
	 */
	public void setStatusList(NodeStatus.Status... statuses) {
		this.statusList = statuses == null ? null : Arrays.asList(statuses);
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public NodeStatusFilter createCopy() {
		try {
			// Object.clone copies each field reference; CloneNotSupportedException cannot arise
			// here since the class implements Cloneable.
			return (NodeStatusFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "NodeStatusFilter[" + "id=" + id + ", " + "ids=" + ids + ", " + "nodeId=" + nodeId + ", " + "nodeRunId=" + nodeRunId + ", " + "nodeRunIdsList=" + nodeRunIdsList + ", " + "status=" + status + ", " + "statusList=" + statusList + ", " + "updateTimeFrom=" + updateTimeFrom + ", " + "updateTimeTo=" + updateTimeTo + "]";
	}
}
