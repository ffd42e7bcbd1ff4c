/*
 * Announces that the source node has started up. It holds just the node name and prints as
 * "StartedUpClusterEvent#source:<name>".
 */
package com.tordarel.server.cluster.event;

/**
 * Event that indicates the source node started up.
 *
 */
public class StartedUpClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 4324922600076371814L;

    public StartedUpClusterEvent(String sourceName) {
        super(sourceName);
    }

    @Override
    public String toString() {
        return "StartedUpClusterEvent#source:" + getSourceName();
    }
}
