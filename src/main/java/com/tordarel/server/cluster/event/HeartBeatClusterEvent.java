package com.tordarel.server.cluster.event;

import com.tordarel.server.facade.api.resp.NodeInfo;

import java.util.Properties;

/**
 * Event that represents node heart-beat.
 * Contains the state of the node ({@link NodeInfo}); the node ID is used as the event source.
 *
 */
public class HeartBeatClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = -4558625343962180332L;
    private NodeInfo nodeInfo;

    /**
     * Creates heartbeat cluster event
     * @param nodeInfo
     */
    public HeartBeatClusterEvent(NodeInfo nodeInfo) {
        // The node ID becomes the source name, so nodeInfo must not be null or this throws
        // NullPointerException.
        super(nodeInfo.getNodeId());
        this.nodeInfo = nodeInfo;
    }

    /**
     * @return node info object that contains current cluster node state
     */
    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    @Override
    public Properties getProperties() {
        // Returns null instead of properties, so callers must null-check before use.
        return null;
    }

    @Override
    public String toString() {
        // Relies on NodeInfo's toString for the state text.
        return "HeartBeatEvent#source:" + getSourceName() + " info:" + nodeInfo;
    }
}
