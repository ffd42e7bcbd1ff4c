/*
 * Holds the GetJobExecutionStatus arguments, marshalled in the fixed propOrder sequence of
 * sessionToken, runID, waitForStatus, waitForRelease and waitTimeout. No accessor validates or
 * converts its value.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetJobExecutionStatus operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "runID",
    "waitForStatus",
    "waitForRelease",
    "waitTimeout"
})
@XmlRootElement(name = "GetJobExecutionStatus")
public class GetJobExecutionStatus {

    @XmlElement(required = true)
    protected String sessionToken;
    // Primitive long, so an absent runID unmarshals as 0.
    protected long runID;
    // Kept as a raw String; no status value is checked or parsed here.
    @XmlElement(required = true)
    protected String waitForStatus;
    // Boxed Boolean, so an omitted element stays null, distinct from false. Unboxing the getter
    // result without a null check throws NullPointerException.
    protected Boolean waitForRelease;
    // Primitive long, so an omitted waitTimeout unmarshals as 0; this class gives 0 no special
    // meaning.
    protected long waitTimeout;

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

    public String getWaitForStatus() {
        return waitForStatus;
    }

    public void setWaitForStatus(String value) {
        this.waitForStatus = value;
    }

    // JAXB names the getter of a Boolean wrapper with the is prefix. It returns the boxed value,
    // which may be null.
    public Boolean isWaitForRelease() {
        return waitForRelease;
    }

    public void setWaitForRelease(Boolean value) {
        this.waitForRelease = value;
    }

    public long getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(long value) {
        this.waitTimeout = value;
    }

}
