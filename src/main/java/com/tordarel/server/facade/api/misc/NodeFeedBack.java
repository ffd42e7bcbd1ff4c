/*
 * Serializable holder for a node's reply to a ping: its ID, whether the node is invalid, and a
 * description of why.
 */
package com.tordarel.server.facade.api.misc;

import java.io.Serializable;

/**
 * After ping, node provide information about health and its ID
 * 
 */
public class NodeFeedBack implements Serializable {

	private static final long serialVersionUID = 7459803570307489503L;
	private String nodeId;
	/**
	 * The constructor always overwrites these initial values and nothing else writes the fields,
	 * so an instance is fixed once built.
	 */
	private boolean invalidNode = false;
	private String invalidNodeDescription = null;

	public NodeFeedBack(String nodeId, boolean isInvalidNode, String invalidNodeDescription) {
		this.nodeId = nodeId;
		this.invalidNode = isInvalidNode;
		this.invalidNodeDescription = invalidNodeDescription;
	}

	public String getNodeId() {
		return nodeId;
	}

	public boolean isInvalidNode() {
		return invalidNode;
	}

	public String getInvalidNodeDescription() {
		return invalidNodeDescription;
	}

}
