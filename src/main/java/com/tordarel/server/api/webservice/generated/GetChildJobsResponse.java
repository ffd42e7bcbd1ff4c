/*
 * Returns the run IDs that GetChildJobs answers with, as a repeated runIDs element.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetChildJobs operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "runIDs"
})
@XmlRootElement(name = "GetChildJobsResponse")
public class GetChildJobsResponse {

    protected List<Long> runIDs;

    // Builds an empty list on first access so the result is never null. Callers fill it through
    // the returned reference, since no setter exists.
    public List<Long> getRunIDs() {
        if (runIDs == null) {
            runIDs = new ArrayList<Long>();
        }
        return this.runIDs;
    }

}
