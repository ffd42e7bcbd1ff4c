package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Status of a cluster node, by the names of the node run states.
 */
@XmlType(name = "ClusterNodeStatus")
@XmlEnum
public enum ClusterNodeStatus {

    /**
     * The constant names are the XML values, so renaming or removing one breaks documents that use
     * it. Reordering them does not.
     */
    STARTING,
    READY,
    STOPPED,
    FORCED_STOP,
    UNKNOWN,
    FORCED_SUSPEND,
    FORCED_RESUME,
    SUSPENDED,
    INVALID,
    NO_WORKER;

    public String value() {
        return name();
    }

    public static ClusterNodeStatus fromValue(String v) {
        return valueOf(v);
    }

}
