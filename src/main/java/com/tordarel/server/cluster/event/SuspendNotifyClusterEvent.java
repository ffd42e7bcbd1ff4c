/*
 * Informs other cluster nodes that a node has been suspended. It carries the source name, the
 * SuspendCommand that was applied and that node's NodeInfo, all set once in the constructor.
 */
package com.tordarel.server.cluster.event;

import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.resp.NodeInfo;

import java.util.Properties;

/**
 * Cluster event to inform cluster nodes about node suspension.
 *
 */
public class SuspendNotifyClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = -5171900131154835132L;
    private SuspendCommand command;
    private NodeInfo nodeInfo;

    /**
     * Constructs suspend notify cluster event
     */
    public SuspendNotifyClusterEvent(String sourceName, SuspendCommand command, NodeInfo nodeInfo) {
        super(sourceName);
        this.command = command;
        this.nodeInfo = nodeInfo;
    }

    /**
     * Yields null rather than the inherited properties, so consumers that read properties must
     * handle a null result for this event.
     */
    @Override
    public Properties getProperties() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#source:" + getSourceName() + " command:" + command;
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

}
