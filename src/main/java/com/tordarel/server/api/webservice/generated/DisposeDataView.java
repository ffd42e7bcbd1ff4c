/*
 * Carries the inputs of a DisposeDataView call: a session token and the handle of the data view to
 * release. JAXB binds both fields directly, in the order sessionToken, handle.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the DisposeDataView operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "handle"
})
@XmlRootElement(name = "DisposeDataView")
public class DisposeDataView {

    @XmlElement(required = true)
    protected String sessionToken;
    // handle is an opaque String to this class; it is marked required, and nothing here checks its
    // form.
    @XmlElement(required = true)
    protected String handle;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String value) {
        this.handle = value;
    }

}
