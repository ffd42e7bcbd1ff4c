/*
 * Request body that points at one operation by its numeric handle and may add a timeout. It is
 * sent with the session token, and the elements appear in the order token, handle, timeout.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetValidateConnectionOperationResult operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "handle",
    "timeout"
})
@XmlRootElement(name = "GetValidateConnectionOperationResult")
public class GetValidateConnectionOperationResult {

    @XmlElement(required = true)
    protected String sessionToken;
    // A primitive long, so the handle element is always written, and a handle that was never set
    // goes out as 0.
    protected long handle;
    // A boxed Long, so null leaves the timeout element out entirely; this class does not fix its
    // unit.
    protected Long timeout;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long value) {
        this.handle = value;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long value) {
        this.timeout = value;
    }

}
