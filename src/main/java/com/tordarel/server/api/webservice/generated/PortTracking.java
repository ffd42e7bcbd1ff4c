/*
 * A named complex type for one port of a node, listed inside NodeTracking; it holds the port index
 * and type, record and byte figures, totals and a remote run id, written in the propOrder
 * sequence.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tracking of one input or output port of a component.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PortTracking", propOrder = {
    "index",
    "portType",
    "recordFlow",
    "recordPeak",
    "byteFlow",
    "bytePeak",
    "totalRecords",
    "totalBytes",
    "remoteRunId"
})
public class PortTracking {

    protected int index;
    // portType is the only field declared required and the only reference type, so it alone can be
    // null; every other field is a primitive that reads as 0 when its element is absent.
    @XmlElement(required = true)
    protected String portType;
    protected int recordFlow;
    protected int recordPeak;
    protected int byteFlow;
    protected int bytePeak;
    // The record and byte flow and peak figures and totalRecords are ints, bounded at
    // 2,147,483,647, while totalBytes and remoteRunId are longs.
    protected int totalRecords;
    protected long totalBytes;
    protected long remoteRunId;

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public String getPortType() {
        return portType;
    }

    public void setPortType(String value) {
        this.portType = value;
    }

    public int getRecordFlow() {
        return recordFlow;
    }

    public void setRecordFlow(int value) {
        this.recordFlow = value;
    }

    public int getRecordPeak() {
        return recordPeak;
    }

    public void setRecordPeak(int value) {
        this.recordPeak = value;
    }

    public int getByteFlow() {
        return byteFlow;
    }

    public void setByteFlow(int value) {
        this.byteFlow = value;
    }

    public int getBytePeak() {
        return bytePeak;
    }

    public void setBytePeak(int value) {
        this.bytePeak = value;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int value) {
        this.totalRecords = value;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long value) {
        this.totalBytes = value;
    }

    public long getRemoteRunId() {
        return remoteRunId;
    }

    public void setRemoteRunId(long value) {
        this.remoteRunId = value;
    }

}
