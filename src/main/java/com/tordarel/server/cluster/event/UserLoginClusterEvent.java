/*
 * Wraps a UserLoginEvent so a login on one node is shared with other nodes under the source node
 * name. getSourceDescription and toString both read the wrapped event, so it must be non-null.
 */
package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.UserLoginEvent;

/**
 * Cluster event for user login.
 *
 */
public class UserLoginClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 2545940618906371675L;
    private UserLoginEvent userLoginEvent;

    /**
     * Constructs user login event.
     * @param sourceName
     * @param userLoginEvent
     */
    public UserLoginClusterEvent(String sourceName, UserLoginEvent userLoginEvent) {
        super(sourceName);
        this.userLoginEvent = userLoginEvent;
    }

    public UserLoginEvent getUserLoginEvent() {
        return userLoginEvent;
    }

    @Override
    public String getSourceDescription() {
        StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName()).append("#");
        builder.append("source: ").append(getSourceName());
        builder.append("event: ").append(userLoginEvent.getSourceDescription());
        return builder.toString();
    }

    /**
     * Shorter than getSourceDescription, this prints only the wrapped event's type, e.g.
     * "UserLoginClusterEvent#source:node01 type:" followed by that type.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#source:" + getSourceName() + " type:" + userLoginEvent.getType();
    }

}
