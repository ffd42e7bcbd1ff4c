/*
 * Immutable, serializable pair of a node id and a run id, which may be null; getTask receives it
 * to identify the node requesting remote tasks.
 */
package com.tordarel.server.cluster.nodeapi;

import java.io.Serializable;

/**
 * Identifier of task callback requested by cluster node.
 */
public final class NodeKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String nodeId;
	private final Long runId;

	public NodeKey(String nodeId, Long runId) {
		this.nodeId = nodeId;
		this.runId = runId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public Long getRunId() {
		return runId;
	}
	
}
