/*
 * Returns the list of RestJobInfo items for GetPublishedRestJobs, each one written as a repeated
 * out element in list order.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetPublishedRestJobs operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetPublishedRestJobsResponse")
public class GetPublishedRestJobsResponse {

    // There is no setter; JAXB and callers fill the list through getOut().
    protected List<RestJobInfo> out;

    // Creates the list on first call, so it never returns null. It returns the live list, so
    // adding to it changes what is marshalled.
    public List<RestJobInfo> getOut() {
        if (out == null) {
            out = new ArrayList<RestJobInfo>();
        }
        return this.out;
    }

}
