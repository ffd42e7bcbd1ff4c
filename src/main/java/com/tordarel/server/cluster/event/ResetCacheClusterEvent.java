package com.tordarel.server.cluster.event;

import java.util.Properties;

/**
 * Cluster event to reset a named cache.
 *
 */
public class ResetCacheClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 3594432309432006348L;

    private String cacheName;

    /**
     * Constructs ResetCacheClusterEvent.
     * @param sourceName
     * @param cache
     */
    public ResetCacheClusterEvent(String sourceName, String cache) {
        // The cache name may be null; it is only stored and printed.
        super(sourceName);
        this.cacheName = cache;
    }

    /**
     * @return reset cache name
     */
    public String getCacheName() {
        return cacheName;
    }


    @Override
    public Properties getProperties() {
        // Returns null properties, so consumers must null-check.
        return null;
    }


    @Override
    public String toString() {
        return "ResetCacheClusterEvent#source:" + getSourceName() + " cache:" + cacheName;
    }
}
