/*
 * Binds the KillJobsResponse root element, whose one child out is an int rather than the string
 * that the KillJob and KillGraph responses return.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the KillJobs operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "KillJobsResponse")
public class KillJobsResponse {

    // As a primitive it is always marshalled and reads as 0 if absent.
    @XmlElement(required = true)
    protected int out;

    public int getOut() {
        return out;
    }

    public void setOut(int value) {
        this.out = value;
    }

}
