package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.UserGroupChangedEvent;

/**
 * Cluster event wrapping a {@link UserGroupChangedEvent}.
 *
 */
public class UserGroupChangedClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 6940844460365630231L;
    private UserGroupChangedEvent userGroupChangedEvent;

    /**
     * Constructs user group changed cluster event.
     * @param sourceName
     * @param userGroupChangedEvent
     */
    public UserGroupChangedClusterEvent(String sourceName, UserGroupChangedEvent userGroupChangedEvent) {
        super(sourceName);
        // Stored without a null check, which getSourceDescription relies on.
        this.userGroupChangedEvent = userGroupChangedEvent;
    }

    /**
     * @return user group change event.
     */
    public UserGroupChangedEvent getUserGroupChangedEvent() {
        return userGroupChangedEvent;
    }

    /*
     * Returns description including the wrapped user group changed event description
     */
    @Override
    public String getSourceDescription() {
        // Uses the simple class name rather than the base class's full name.
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("#");
        builder.append("source: ").append(getSourceName());
        // No separator follows the source, e.g. "source: n1event: ...". A null wrapped event
        // throws NullPointerException.
        builder.append("event: ").append(userGroupChangedEvent.getSourceDescription());
        return builder.toString();
    }
}
