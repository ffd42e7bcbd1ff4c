package com.tordarel.server.facade.api.exceptions;

/**
 * The cluster node chosen for an execution is suspended, or no node is available.
 */
public class NodeSuspendedException extends SuspendedResourceException {

	private static final long serialVersionUID = 1808291650357412035L;

	private final String nodeId;

	public NodeSuspendedException(String message) {
		// No node id: used when no node could be chosen at all, so getNodeId returns null.
		this(message, null);
	}

	public NodeSuspendedException(String message, String nodeId) {
		super(message);
		this.nodeId = nodeId;
	}

	/**
	 * @return the suspended node, null when no node could be chosen
	 */
	public String getNodeId() {
		return nodeId;
	}
}
