/*
 * Pairs a required root GraphTracking with a list of further GraphTracking entries. The root is
 * set directly, while the list is created on first access and filled in place.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tracking of a run together with the tracking of its direct child runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GraphTrackingHierarchy", propOrder = {
    "rootTracking",
    "workerTrackings"
})
public class GraphTrackingHierarchy {

    @XmlElement(required = true)
    protected GraphTracking rootTracking;
    // Optional and repeatable, so an empty list produces no workerTrackings elements at all.
    protected List<GraphTracking> workerTrackings;

    public GraphTracking getRootTracking() {
        return rootTracking;
    }

    public void setRootTracking(GraphTracking value) {
        this.rootTracking = value;
    }

    // Never returns null. Because there is no setter, replacing the list means clearing the
    // returned one and adding to it.
    public List<GraphTracking> getWorkerTrackings() {
        if (workerTrackings == null) {
            workerTrackings = new ArrayList<GraphTracking>();
        }
        return this.workerTrackings;
    }

}
