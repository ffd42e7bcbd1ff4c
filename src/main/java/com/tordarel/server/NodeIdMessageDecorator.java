/*
 * Stamps messages with this node's id only when the cluster switch is on; the switch is read from
 * `ClusterInfoGatherer` on first use and cached.
 */
package com.tordarel.server;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.MessageDecorator;

import javax.annotation.Resource;

/**
 * Sets nodeId field of the message when the cluster is enabled.
 * Any failure while decorating is ignored.
 */
public class NodeIdMessageDecorator implements MessageDecorator {

	private ClusterInfoGatherer clusterInfoGatherer;
	
	/**
	 * Null means the switch has not been read yet.
	 */
	private Boolean clusterEnabled;
	
	@Override
	public void decorate(Message message) {
		try {
			if (isClusterEnabled()) {
				message.setNodeId(clusterInfoGatherer.getNodeId());
			}
		} catch (Exception e) {
			//ignore
		}
	}

	private boolean isClusterEnabled() {
		if (clusterEnabled == null) {
			// A null answer counts as disabled. If the call throws, nothing is cached, the next
			// call retries, and `decorate` swallows the exception.
			clusterEnabled = Boolean.TRUE.equals(clusterInfoGatherer.isClusterSwitchEnabled());
		}
		return clusterEnabled;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
}
