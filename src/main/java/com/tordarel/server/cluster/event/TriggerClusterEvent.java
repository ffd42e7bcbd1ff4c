package com.tordarel.server.cluster.event;

import com.tordarel.server.healthmonitor.TriggerKey;

import java.time.Instant;

/**
 * Cluster event carrying a fired {@link TriggerKey} and its firing time.
 *
 */
public class TriggerClusterEvent extends ClusterEvent {

    /**
     * Bump this when the serialized form changes, since events are sent between cluster nodes.
     */
    private static final long serialVersionUID = 1L;
    private final TriggerKey triggerKey;
    private final Instant firedAt;

    /**
     * Constructs schedule trigger event
     * @param sourceName - cluster node name which has fired the event
     * @param triggerKey - fired trigger key
     * @param firedAt - timestamp of firing time
     */
    public TriggerClusterEvent(String sourceName, TriggerKey triggerKey, Instant firedAt) {
        // Both values are stored as given; null is not rejected here.
        super(sourceName);
        this.triggerKey = triggerKey;
        this.firedAt = firedAt;
    }

    /**
     * @return fired trigger key
     */
    public TriggerKey getTriggerKey() {
        return triggerKey;
    }

    /**
     * @return timestamp of firing time
     */
    public Instant getFiredAt() {
        return firedAt;
    }
}
