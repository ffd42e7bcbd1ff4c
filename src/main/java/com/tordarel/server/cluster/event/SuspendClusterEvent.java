/*
 * Carries a suspend request through the cluster: the source node name, the SuspendCommand to apply
 * and a NodeInfo snapshot. All three are fixed at construction and read back through getters.
 */
package com.tordarel.server.cluster.event;

import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.resp.NodeInfo;

import java.util.Properties;

/**
 * Cluster event for node suspend request.
 *
 */
public class SuspendClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = -5171900131154835132L;
    private SuspendCommand command;
    private NodeInfo nodeInfo;

    /**
     * Constructs suspend cluster event
     */
    public SuspendClusterEvent(String sourceName, SuspendCommand command, NodeInfo nodeInfo) {
        super(sourceName);
        this.command = command;
        this.nodeInfo = nodeInfo;
    }

    /**
     * @return suspend command
     */
    public SuspendCommand getCommand() {
        return command;
    }

    /**
     * @return node info
     */
    public NodeInfo getNodeInfo() {
        return nodeInfo;
    }

    /**
     * Returns null instead of the base-class properties, so any reader of event properties must
     * handle a null result for this type.
     */
    @Override
    public Properties getProperties() {
        return null;
    }

    /**
     * The log form shows only class, source and command; the node info is left out.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#source:" + getSourceName() + " command:" + command;
    }

}
