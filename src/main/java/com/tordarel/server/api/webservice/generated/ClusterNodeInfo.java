/*
 * Describes one cluster node for transfer: its id, its URL kept as a plain string, and its status.
 * The three elements go out in that order, and all are marked required.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identity, URL and status of one cluster node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClusterNodeInfo", propOrder = {
    "nodeId",
    "nodeUrl",
    "status"
})
public class ClusterNodeInfo {

    @XmlElement(required = true)
    protected String nodeId;
    @XmlElement(required = true)
    protected String nodeUrl;
    // This travels as an xs:string holding one ClusterNodeStatus constant name, such as READY or
    // SUSPENDED.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ClusterNodeStatus status;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String value) {
        this.nodeId = value;
    }

    public String getNodeUrl() {
        return nodeUrl;
    }

    public void setNodeUrl(String value) {
        this.nodeUrl = value;
    }

    public ClusterNodeStatus getStatus() {
        return status;
    }

    public void setStatus(ClusterNodeStatus value) {
        this.status = value;
    }

}
