package com.tordarel.server.cluster.event;

import com.tordarel.server.events.types.JobServerEvent;

import java.util.Properties;

/**
 * Cluster event wrapper for application server events related to jobs ({@link JobServerEvent}).
 *
 */
public class JobClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 4004741412247003922L;
    private JobServerEvent event;

    /**
     * Constructs JobClusterEvent
     * @param sourceName
     * @param event
     */
    public JobClusterEvent(String sourceName, JobServerEvent event) {
        super(sourceName);
        this.event = event;
    }

    /**
     * @return wrapped event
     */
    public JobServerEvent getEvent() {
        return event;
    }

    @Override
    public String toString() {
        // A null wrapped event prints as "event:null".
        return "JobClusterEvent#source:" + getSourceName() + ",event:" + getEvent();
    }

    /*
     * Merges cluster event and wrapped event properties
     */
    @Override
    public Properties getProperties() {
        // The base properties are modified in place and returned, so they must not be null.
        Properties properties = super.getProperties();
        if (event != null) {
            // Keys from the wrapped event overwrite base keys of the same name.
            properties.putAll(event.getProperties());
        }
        return properties;
    }
}
