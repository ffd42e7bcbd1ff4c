package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.TriggerHealthEvent;

/**
 * Cluster event wrapping a {@link TriggerHealthEvent}.
 *
 */
public class TriggerHealthClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 1L;
    private final TriggerHealthEvent healthEvent;

    /**
     * Constructs schedule trigger health event
     * @param sourceName - cluster node id which has fired the event
     * @param healthEvent - fired trigger health event
     */
    public TriggerHealthClusterEvent(String sourceName, TriggerHealthEvent healthEvent) {
        // The health event is not null-checked here, but the description needs it.
        super(sourceName);
        this.healthEvent = healthEvent;
    }

    /*
     * Returns description including the wrapped trigger health event description
     */
    @Override
    public String getSourceDescription() {
        // Replaces the base "full class name#source" format with the simple class name.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("#");
        builder.append("source: ").append(getSourceName());
        // No separator follows the source, e.g. "source: n1event: ...". A null healthEvent throws
        // here.
        builder.append("event: ").append(healthEvent.getSourceDescription());
        return builder.toString();
    }

    /**
     * @return fired trigger health event
     */
    public TriggerHealthEvent getHealthEvent() {
        return healthEvent;
    }
}
