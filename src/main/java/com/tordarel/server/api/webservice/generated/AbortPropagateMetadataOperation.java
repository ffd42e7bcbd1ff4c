/*
 * Holds the two inputs of a request to abort a propagate-metadata operation: a session token and a
 * numeric handle. JAXB reads and writes the fields directly, and sessionToken goes out before
 * handle.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the AbortPropagateMetadataOperation operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "handle"
})
@XmlRootElement(name = "AbortPropagateMetadataOperation")
public class AbortPropagateMetadataOperation {

    @XmlElement(required = true)
    protected String sessionToken;
    // This field is a primitive, so it is never null; if the element is missing on unmarshal, the
    // handle stays 0.
    protected long handle;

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

}
