/*
 * Serializable record of one node's hold on a resource, passed between cluster nodes. Equality
 * needs the same resource, owner node id and instance number, while hashCode uses only the
 * resource, so different locks on one resource share a hash but stay unequal.
 */
package com.tordarel.server.cluster.synchronizer;

import java.io.Serializable;

public class Lock implements Serializable {

    private static final long serialVersionUID = -1397913217626316310L;

    /**
     * Counts per JVM, so instance numbers are unique only within one node; equals therefore also
     * compares the owner.
     */
    private static long instanceCounter = 1;
    private final LockableResource resource;
    private String ownerNodeId = null;
    private final long instanceNo;
    /**
     * Set at creation and kept when serialized; checkActiveLocks measures a lock's age from it
     * with the local clock.
     */
    private long timestamp = System.currentTimeMillis();

    public Lock(String ownerNodeId, LockableResource resource) {
        this.ownerNodeId = ownerNodeId;
        this.resource = resource;
        this.instanceNo = instanceCounter++;
    }

    public String getOwnerNodeId() {
        return ownerNodeId;
    }

    @Override
    public boolean equals(Object r) {
        if (!(r instanceof Lock)) return false;
        Lock l = (Lock) r;
        return resource.equals(l.getResource()) && ownerNodeId.equals(l.getOwnerNodeId()) && instanceNo == l.getInstanceNo();
    }

    @Override
    public int hashCode() {
        return resource.hashCode();
    }

    @Override
    public String toString() {
        return "Lock[" + resource + "@" + ownerNodeId + "#" + instanceNo + "]";
    }

    public LockableResource getResource() {
        return resource;
    }

    public long getInstanceNo() {
        return instanceNo;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
