/*
 * Asks the cluster to reload the license. Only the source node name travels with it, and toString
 * gives a fixed label for logs, such as "ReloadLicenseClusterEvent#source:node01".
 */
package com.tordarel.server.cluster.event;

import java.util.Properties;

/**
 * Event that indicates reload of license is requested.
 *
 */
public class ReloadLicenseClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 3594432309467778698L;

    public ReloadLicenseClusterEvent(String sourceName) {
        super(sourceName);
    }

    @Override
    public String toString() {
        return "ReloadLicenseClusterEvent#source:" + getSourceName();
    }

    @Override
    public Properties getProperties() {
        return super.getProperties();
    }
}
