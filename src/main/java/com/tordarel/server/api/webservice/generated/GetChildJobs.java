/*
 * Request body for GetChildJobs: a session token followed by a single run ID, written in that
 * order as propOrder fixes.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetChildJobs operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "runID"
})
@XmlRootElement(name = "GetChildJobs")
public class GetChildJobs {

    // The token is marked required in the schema, but it can still be null in Java until
    // setSessionToken is called.
    @XmlElement(required = true)
    protected String sessionToken;
    // Because this is a primitive long, it reads 0 when it was never set, so an unset ID cannot be
    // told apart from a run ID of zero.
    protected long runID;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public long getRunID() {
        return runID;
    }

    public void setRunID(long value) {
        this.runID = value;
    }

}
