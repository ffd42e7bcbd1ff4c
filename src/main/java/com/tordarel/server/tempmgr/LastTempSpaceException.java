/*
 * Exception with an optional node id, thrown when the only active temp space would be suspended;
 * its message names the node when the id is not null.
 */
package com.tordarel.server.tempmgr;

/**
 * Thrown when we tried to suspend the last active temp space.
 *
 */
public class LastTempSpaceException extends Exception {
	private static final long serialVersionUID = -1561829730699720547L;
	
	private final String nodeId;

	public LastTempSpaceException(String nodeId) {
		super(getMessage(nodeId));
		this.nodeId = nodeId;
	}
	
	private static String getMessage(String nodeId) {
		if (nodeId == null) {
			return String.format("There is only one active temp space - it cannot be suspended.", nodeId);
		} else {
			return String.format("There is only one active temp space on node %s - it cannot be suspended.", nodeId);
		}
	}
	
	public String getNodeId() {
		return nodeId;
	}

}
