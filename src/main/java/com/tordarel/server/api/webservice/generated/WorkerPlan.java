/*
 * Pairs one WorkerId with the list of component names assigned to that worker. TransformationPlan
 * keeps these in its workerPlans list.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The components one worker runs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorkerPlan", propOrder = {
    "workerId",
    "components"
})
public class WorkerPlan {

    @XmlElement(required = true)
    protected WorkerId workerId;
    // Each string becomes one repeated components element, and an empty list writes none.
    protected List<String> components;

    public WorkerId getWorkerId() {
        return workerId;
    }

    public void setWorkerId(WorkerId value) {
        this.workerId = value;
    }

    // The list is lazily created and returned live with no setter, so callers add component names
    // through getComponents().add(...) and never get null.
    public List<String> getComponents() {
        if (components == null) {
            components = new ArrayList<String>();
        }
        return this.components;
    }

}
