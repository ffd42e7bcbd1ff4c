package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of execution: a standalone run, the master of a partitioned run or one of its workers.
 */
@XmlType(name = "ExecutionType")
@XmlEnum
public enum ExecutionType {

    STANDALONE,
    MASTER,
    PARTITION_WORKER,
    UNKNOWN;

    public String value() {
        return name();
    }

    /**
     * Uses valueOf, so a null or unknown string throws rather than mapping to UNKNOWN.
     */
    public static ExecutionType fromValue(String v) {
        return valueOf(v);
    }

}
