package com.tordarel.server.web.gui;

import com.tordarel.server.dataservice.security.SslConfigurationStatus;

import java.io.Serializable;

/**
 * One SSL connector's status as reported by a single node, with the node id and configuration name
 * attached by SslConnectorMonitor.
 */
public class NodeSslConnectorInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String nodeId;
	private String connectorName;
	private SslConfigurationStatus sslConnectorInfo;
	
	public NodeSslConnectorInfo(SslConfigurationStatus sslConnectorInfo) {
		this.sslConnectorInfo = sslConnectorInfo;
	}
	
	/**
	 * Get a name of SSL connector from SslConfiguration
	 */
	public String getConnectorName() {
		// Null when no SslConfiguration matched the reported status.
		return connectorName;
	}

	/**
	 * Set a name of SSL connector from SslConfiguration
	 */
	public void setName(String connectorName) {
		this.connectorName = connectorName;
	}

	/**
	 * Get a NodeID 
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Set a NodeID
	 */
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	/**
	 * Get a SSL connector info about status of the concrete node
	 */
	public SslConfigurationStatus getSslConnectorInfo() {
		return sslConnectorInfo;
	}

}
