/*
 * Pairs a node id string with an int number; each WorkerPlan names its worker with one of these.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a worker by its cluster node and its number on that node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerId", propOrder = {
    "nodeId",
    "number"
})
public class WorkerId {

    @XmlElement(required = true)
    protected String nodeId;
    // This is a primitive int, so it defaults to 0 when never set and is always written. Only
    // nodeId carries an explicit required flag.
    protected int number;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String value) {
        this.nodeId = value;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int value) {
        this.number = value;
    }

}
