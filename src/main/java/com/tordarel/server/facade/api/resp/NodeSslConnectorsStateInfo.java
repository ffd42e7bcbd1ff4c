/*
 * Holds the SSL connector details reported by one node, keyed by a Long, together with that node's
 * identifier; the identifier is fixed at construction while the map can be read, mutated in place
 * or replaced.
 */
package com.tordarel.server.facade.api.resp;

import com.tordarel.server.web.gui.NodeSslConnectorInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NodeSslConnectorsStateInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private Map<Long, NodeSslConnectorInfo> infos = new HashMap<Long, NodeSslConnectorInfo>();
	private final String nodeId;
	
	public NodeSslConnectorsStateInfo(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public int countConnectors() {
		return infos.size();
	}
	
	public String getNodeId() {
		return nodeId;
	}
	/**
	 * Returns the live map rather than a copy, so callers that add or remove entries change what
	 * countConnectors reports.
	 */
	public Map<Long, NodeSslConnectorInfo> getSslConnectorInfos() {
		return infos;
	}
	/**
	 * Stores the given reference as is; a null map makes countConnectors throw
	 * NullPointerException.
	 */
	public void setSslConnectorInfos(Map<Long, NodeSslConnectorInfo> infos) {
		this.infos = infos;
	}
}
