/*
 * Asks nodes to reload the passwords of secure parameters. It holds only the source node name,
 * reports the inherited base properties unchanged, and uses a fixed-label toString for logging.
 */
package com.tordarel.server.cluster.event;

import java.util.Properties;

/**
 * Event that indicates reload of secure parameters passwords.
 *
 */
public class ReloadSecureParamPasswdClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 4527432309467778698L;

    public ReloadSecureParamPasswdClusterEvent(String sourceName) {
        super(sourceName);
    }

    @Override
    public String toString() {
        return "ReloadSecureParamPasswdClusterEvent#source:" + getSourceName();
    }

    @Override
    public Properties getProperties() {
        return super.getProperties();
    }
}
