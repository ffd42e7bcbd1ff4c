package com.tordarel.server.facade.api.exceptions;

/**
 * A cluster node cannot be reached (or the cluster is disabled). Carries the node id.
 */
public class NodeUnavailableException extends ClusterException {

	private static final long serialVersionUID = 5931406374926406474L;

	private final String nodeId;

	/**
	 * The node id is stored as given; nothing here rejects a null id.
	 */
	public NodeUnavailableException(String message, String nodeId) {
		super(message);
		this.nodeId = nodeId;
	}

	public NodeUnavailableException(String message, String nodeId, Throwable cause) {
		super(message, cause);
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}
}
