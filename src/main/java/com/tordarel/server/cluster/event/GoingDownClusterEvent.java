/*
 * Tells the cluster that the source node is about to shut down. It carries only the source name,
 * and its properties are the inherited base-class ones, unchanged.
 */
package com.tordarel.server.cluster.event;

import java.util.Properties;

/**
 * Event that indicates the source node is about to shutdown.
 *
 */
public class GoingDownClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 3594432309467778698L;

    public GoingDownClusterEvent(String sourceName) {
        super(sourceName);
    }

    @Override
    public String toString() {
        return "GoingDownClusterEvent#source:" + getSourceName();
    }

    @Override
    public Properties getProperties() {
        return super.getProperties();
    }
}
