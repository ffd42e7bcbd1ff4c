/*
 * Holds optional criteria for listing temp spaces, filled through setters and read through getters
 * by the listing code. The node criterion comes three ways, each in its own field: as one id, as a
 * list of ids and as a Boolean about a null node id. createCopy returns a shallow copy, so
 * nodeIdList is shared between the original and the copy.
 */
package com.tordarel.server.facade.api.listing;

import com.tordarel.server.persistent.CopySupport;

import java.io.Serializable;
import java.util.List;

/**
 * Criteria for listing temp spaces; null fields do not restrict.
 */
public final class ServerTempSpaceFilter implements CopySupport<ServerTempSpaceFilter>, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String nodeId;
	private List<String> nodeIdList;
	/**
	 * A boxed Boolean gives three states; null leaves this criterion out.
	 */
	private Boolean nodeIdNull;
	private String path;
	private Boolean disabled;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public List<String> getNodeIdList() {
		return nodeIdList;
	}

	public void setNodeIdList(List<String> nodeIdList) {
		this.nodeIdList = nodeIdList;
	}

	public Boolean getNodeIdNull() {
		return nodeIdNull;
	}

	public void setNodeIdNull(Boolean nodeIdNull) {
		this.nodeIdNull = nodeIdNull;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Shallow copy: collections and referenced objects are shared with the original.
	 */
	@Override
	public ServerTempSpaceFilter createCopy() {
		try {
			// The copy shares nodeIdList, so changing that list through either object changes
			// both.
			return (ServerTempSpaceFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "ServerTempSpaceFilter[" + "nodeId=" + nodeId + ", " + "nodeIdList=" + nodeIdList + ", " + "nodeIdNull=" + nodeIdNull + ", " + "path=" + path + ", " + "disabled=" + disabled + "]";
	}
}
