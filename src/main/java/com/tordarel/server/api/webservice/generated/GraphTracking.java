/*
 * Data type for one tracked run, bound by JAXB field by field in its propOrder order. The scalar
 * fields get plain getters and setters. The phase list has only a getter, which creates the list
 * on first use, so callers fill it by adding to the returned list rather than by assigning a new
 * one.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Tracking of one run: its times and final status with the tracking of its phases.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GraphTracking", propOrder = {
    "runId",
    "nodeId",
    "finalStatus",
    "execTime",
    "startTime",
    "stopTime",
    "phaseTracking"
})
public class GraphTracking {

    // A primitive long, so a run id that was never set is written as 0 instead of being left out.
    protected long runId;
    protected String nodeId;
    protected String finalStatus;
    // Also primitive, so it reads 0 both when unset and when the element is absent; its unit is
    // not stated here.
    protected long execTime;
    // Mapped to xsd:dateTime. A null value leaves the element out, and the same holds for
    // stopTime.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar stopTime;
    protected List<PhaseTracking> phaseTracking;

    public long getRunId() {
        return runId;
    }

    public void setRunId(long value) {
        this.runId = value;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String value) {
        this.nodeId = value;
    }

    public String getFinalStatus() {
        return finalStatus;
    }

    public void setFinalStatus(String value) {
        this.finalStatus = value;
    }

    public long getExecTime() {
        return execTime;
    }

    public void setExecTime(long value) {
        this.execTime = value;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(XMLGregorianCalendar value) {
        this.startTime = value;
    }

    public XMLGregorianCalendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(XMLGregorianCalendar value) {
        this.stopTime = value;
    }

    // Returns the live list, never null; additions to it are what JAXB writes out.
    public List<PhaseTracking> getPhaseTracking() {
        if (phaseTracking == null) {
            phaseTracking = new ArrayList<PhaseTracking>();
        }
        return this.phaseTracking;
    }

}
