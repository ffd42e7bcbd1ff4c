package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.AbstractServerEvent;

/**
 * Cluster event abstract class.
 *
 */
abstract public class ClusterEvent extends AbstractServerEvent {

    private static final long serialVersionUID = -2529573335769292286L;

    /**
     * Source of the event (cluster node that has created event)
     */
    private String sourceName;

    /**
     * The source name is stored as given; a null gives "...#null" in the description.
     */
    public ClusterEvent(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * @return source of the event (cluster node that has created event)
     */
    public String getSourceName() {
        return sourceName;
    }

    @Override
    public String getSourceDescription() {
        // Example: a node "node01" firing this class yields
        // "com.tordarel.server.cluster.event.ClusterEvent subclass name#node01", full class name
        // then source.
        return getClass().getName() + "#" + sourceName;
    }


}
