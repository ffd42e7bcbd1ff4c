/*
 * Request body for the GetCheckConfigOperationResult operation. It carries a session token, a
 * numeric handle and an optional timeout.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "handle",
    "timeout"
})
@XmlRootElement(name = "GetCheckConfigOperationResult")
public class GetCheckConfigOperationResult {

    @XmlElement(required = true)
    protected String sessionToken;
    // Primitive long, so it defaults to 0 and is always written, even when the caller never sets
    // it.
    protected long handle;
    // Boxed Long, so null leaves the element out entirely, unlike the handle field.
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
