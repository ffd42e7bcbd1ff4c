/*
 * Identifies a lockable resource by its id string alone, so two instances with the same id act as
 * the same key in the lock maps. A null id makes hashCode and equals throw NullPointerException.
 */
package com.tordarel.server.cluster.synchronizer;

import java.io.Serializable;

public class LockableResource implements Serializable {

    private static final long serialVersionUID = 321564987231L;
    private final String resourceId;

    public LockableResource(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public int hashCode() {
        return 13 * resourceId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LockableResource) {
            LockableResource lr = (LockableResource) obj;
            return resourceId.equals(lr.getResourceId());
        } else {
            return false;
        }
    }

    private String getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Resource[").append(resourceId).append("]").toString();
    }
}
