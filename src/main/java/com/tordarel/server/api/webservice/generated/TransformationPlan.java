/*
 * Describes how a job is distributed: a distributed flag plus one WorkerPlan per listed worker,
 * each naming a WorkerId and its components.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * How a job is split among workers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransformationPlan", propOrder = {
    "distributed",
    "workerPlans"
})
public class TransformationPlan {

    // This is a primitive boolean, so it stays false until set and is written to XML either way.
    protected boolean distributed;
    protected List<WorkerPlan> workerPlans;

    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean value) {
        this.distributed = value;
    }

    // The list is lazily created and returned live with no setter, so callers fill it through
    // getWorkerPlans().add(...) and never get null.
    public List<WorkerPlan> getWorkerPlans() {
        if (workerPlans == null) {
            workerPlans = new ArrayList<WorkerPlan>();
        }
        return this.workerPlans;
    }

}
