/*
 * A named complex type describing one node of a phase: its identity strings, usage figures as
 * floats, times and memory as longs, and a list of PortTracking entries, written in the propOrder
 * sequence. PhaseTracking holds a list of these, and each NodeTracking holds its own PortTracking
 * list, forming a tree of phases, nodes and ports.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tracking of one component (node) of a phase with the tracking of its ports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NodeTracking", propOrder = {
    "nodeId",
    "nodeName",
    "nodeType",
    "result",
    "cpuUsage",
    "peakCpuUsage",
    "userUsage",
    "peakUserUsage",
    "totalCpuTime",
    "totalUserTime",
    "lifetimeMemoryAllocation",
    "portTracking"
})
public class NodeTracking {

    // Only nodeId is declared required; nodeName, nodeType and result are optional strings that
    // stay null when their element is absent.
    @XmlElement(required = true)
    protected String nodeId;
    protected String nodeName;
    protected String nodeType;
    protected String result;
    // The four usage fields are primitive floats, so they are always marshalled and read as 0.0
    // when missing; the same holds for the three long fields below, which read as 0.
    protected float cpuUsage;
    protected float peakCpuUsage;
    protected float userUsage;
    protected float peakUserUsage;
    protected long totalCpuTime;
    protected long totalUserTime;
    protected long lifetimeMemoryAllocation;
    protected List<PortTracking> portTracking;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String value) {
        this.nodeId = value;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String value) {
        this.nodeName = value;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String value) {
        this.nodeType = value;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String value) {
        this.result = value;
    }

    public float getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(float value) {
        this.cpuUsage = value;
    }

    public float getPeakCpuUsage() {
        return peakCpuUsage;
    }

    public void setPeakCpuUsage(float value) {
        this.peakCpuUsage = value;
    }

    public float getUserUsage() {
        return userUsage;
    }

    public void setUserUsage(float value) {
        this.userUsage = value;
    }

    public float getPeakUserUsage() {
        return peakUserUsage;
    }

    public void setPeakUserUsage(float value) {
        this.peakUserUsage = value;
    }

    public long getTotalCpuTime() {
        return totalCpuTime;
    }

    public void setTotalCpuTime(long value) {
        this.totalCpuTime = value;
    }

    public long getTotalUserTime() {
        return totalUserTime;
    }

    public void setTotalUserTime(long value) {
        this.totalUserTime = value;
    }

    public long getLifetimeMemoryAllocation() {
        return lifetimeMemoryAllocation;
    }

    public void setLifetimeMemoryAllocation(long value) {
        this.lifetimeMemoryAllocation = value;
    }

    // Returns a list created on first call and then kept, so repeated calls give the same live
    // list; there is no setter, so callers add PortTracking entries to it, while JAXB fills the
    // field directly on unmarshal.
    public List<PortTracking> getPortTracking() {
        if (portTracking == null) {
            portTracking = new ArrayList<PortTracking>();
        }
        return this.portTracking;
    }

}
