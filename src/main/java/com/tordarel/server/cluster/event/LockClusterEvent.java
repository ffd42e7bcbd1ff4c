package com.tordarel.server.cluster.event;

import com.tordarel.server.cluster.synchronizer.Lock;

import java.util.Properties;

/**
 * Cluster event signalizing synchronizable lock state change.
 *
 */
public class LockClusterEvent extends ClusterEvent {

    private static final long serialVersionUID = 6183667003835884034L;

    private Lock lock;

    /**
     * Constructs lock state change event
     * @param sourceName
     * @param lock
     */
    public LockClusterEvent(String sourceName, Lock lock) {
        super(sourceName);
        this.lock = lock;
    }

    /**
     * @return synchronizable lock
     */
    public Lock getLock() {
        return lock;
    }

    @Override
    public Properties getProperties() {
        // Returns null properties, so consumers must not assume a map.
        return null;
    }

    @Override
    public String toString() {
        // Text depends on Lock's toString.
        return getClass().getSimpleName() + "#source:" + getSourceName() + " lock:" + lock;
    }
}
