/*
 * Reports a configuration check in three parts, written in this order: two flags for abort and
 * timeout, then the list of problems.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * State of an asynchronous check-config operation: aborted, timed out, or finished with its problems.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckConfigOperationResult", propOrder = {
    "aborted",
    "timeoutExpired",
    "problems"
})
public class CheckConfigOperationResult {

    protected boolean aborted;
    // Primitive flags default to false, so a missing element reads as neither aborted nor timed
    // out.
    protected boolean timeoutExpired;
    protected List<ConfigurationProblem> problems;

    public boolean isAborted() {
        return aborted;
    }

    public void setAborted(boolean value) {
        this.aborted = value;
    }

    public boolean isTimeoutExpired() {
        return timeoutExpired;
    }

    public void setTimeoutExpired(boolean value) {
        this.timeoutExpired = value;
    }

    // The list is created on the first call, so this never returns null. There is no setter:
    // callers add problems to the returned list itself, and an empty list marshals to no problem
    // elements.
    public List<ConfigurationProblem> getProblems() {
        if (problems == null) {
            problems = new ArrayList<ConfigurationProblem>();
        }
        return this.problems;
    }

}
