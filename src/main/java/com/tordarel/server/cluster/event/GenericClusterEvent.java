/*
 * Cluster event that carries nothing beyond its source node name; toString prints it as the simple
 * class name plus source, e.g. "GenericClusterEvent#source:node01".
 */
package com.tordarel.server.cluster.event;

/**
 * Generic cluster event carrying only its source.
 *
 */
public class GenericClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 1854748411332300769L;

    public GenericClusterEvent(String sourceName) {
        super(sourceName);
    }

    @Override
    public String toString() {
        return String.format("%s#source:%s", getClass().getSimpleName(), getSourceName());
    }

}
