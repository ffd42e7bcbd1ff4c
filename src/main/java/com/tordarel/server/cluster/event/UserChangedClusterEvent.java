package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.UserChangedEvent;

/**
 * Cluster event wrapping a {@link UserChangedEvent}.
 *
 */
public class UserChangedClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = -1918031613322191332L;
    private UserChangedEvent userChangedEvent;

    /**
     * Constructs user changed cluster event.
     * @param sourceName
     * @param userChangedEvent
     */
    public UserChangedClusterEvent(String sourceName, UserChangedEvent userChangedEvent) {
        super(sourceName);
        // Stored without a null check, which getSourceDescription relies on.
        this.userChangedEvent = userChangedEvent;
    }

    /**
     * @return user change event.
     */
    public UserChangedEvent getUserChangedEvent() {
        return userChangedEvent;
    }

    /*
     * Returns description including the wrapped user changed event description
     */
    @Override
    public String getSourceDescription() {
        // Uses the simple class name rather than the base full name.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("#");
        builder.append("source: ").append(getSourceName());
        // No separator follows the source, e.g. "source: n1event: ...". A null wrapped event
        // throws NullPointerException.
        builder.append("event: ").append(userChangedEvent.getSourceDescription());
        return builder.toString();
    }
}
