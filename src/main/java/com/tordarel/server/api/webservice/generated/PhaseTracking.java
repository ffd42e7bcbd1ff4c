/*
 * A named complex type for one phase: its number, its execution time and a list of NodeTracking
 * entries, which in turn hold PortTracking lists.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Tracking of one phase with the tracking of its components.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PhaseTracking", propOrder = {
    "phaseNumber",
    "execTime",
    "nodeTracking"
})
public class PhaseTracking {

    // Both scalars are primitives, so they default to 0 and are always marshalled.
    protected int phaseNumber;
    protected long execTime;
    protected List<NodeTracking> nodeTracking;

    public int getPhaseNumber() {
        return phaseNumber;
    }

    public void setPhaseNumber(int value) {
        this.phaseNumber = value;
    }

    public long getExecTime() {
        return execTime;
    }

    public void setExecTime(long value) {
        this.execTime = value;
    }

    // Lazily created and returned live; nodes are added through this list, as no setter exists.
    public List<NodeTracking> getNodeTracking() {
        if (nodeTracking == null) {
            nodeTracking = new ArrayList<NodeTracking>();
        }
        return this.nodeTracking;
    }

}
