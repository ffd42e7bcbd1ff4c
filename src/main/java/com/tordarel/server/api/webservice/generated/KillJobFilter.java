/*
 * A named complex type holding three optional string criteria in the order sandboxCode, jobFile,
 * executionGroup; it travels inside KillJobs as its filter.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Selects the runs to kill; empty criteria are not applied.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KillJobFilter", propOrder = {
    "sandboxCode",
    "jobFile",
    "executionGroup"
})
public class KillJobFilter {

    // None of the fields is marked required, so any may be null after unmarshalling when its
    // element is left out, and a null field is left out again when marshalled.
    protected String sandboxCode;
    protected String jobFile;
    protected String executionGroup;

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getJobFile() {
        return jobFile;
    }

    public void setJobFile(String value) {
        this.jobFile = value;
    }

    public String getExecutionGroup() {
        return executionGroup;
    }

    public void setExecutionGroup(String value) {
        this.executionGroup = value;
    }

}
