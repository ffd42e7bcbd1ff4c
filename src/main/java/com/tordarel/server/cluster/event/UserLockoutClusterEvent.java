/*
 * Wraps a UserLockoutEvent so a lockout seen on one node can be sent to the others under the
 * source node name. Both description methods read from the wrapped event, so it must be non-null.
 */
package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.UserLockoutEvent;

/**
 * Cluster event for user lockout.
 *
 */
public class UserLockoutClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 5420972741246704354L;

    private UserLockoutEvent userLockoutEvent;

    /**
     * Constructs user lockout event.
     * @param sourceName
     * @param userLockoutEvent
     */
    public UserLockoutClusterEvent(String sourceName, UserLockoutEvent userLockoutEvent) {
        super(sourceName);
        this.userLockoutEvent = userLockoutEvent;
    }

    public UserLockoutEvent getUserLockoutEvent() {
        return userLockoutEvent;
    }

    /**
     * Joins the simple class name, "#", "source: ", the source name, then "event: " and the
     * wrapped event's own description, e.g. "UserLockoutClusterEvent#source: node01event: "
     * followed by that description.
     */
    @Override
    public String getSourceDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("#");
        builder.append("source: ").append(getSourceName());
        builder.append("event: ").append(userLockoutEvent.getSourceDescription());
        return builder.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#source:" + getSourceName() + " type:" + userLockoutEvent.getType();
    }

}
