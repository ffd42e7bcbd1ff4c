/*
 * Request body that sets a file's modification time. The session token, sandbox code and path
 * identify the caller and the file, and lastModified carries the new value. JAXB binds the fields
 * directly and writes them in propOrder.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the SetLastModified operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "path",
    "lastModified"
})
@XmlRootElement(name = "SetLastModified")
public class SetLastModified {

    // The three strings are required in the mapping, but JAXB does not reject nulls on its own.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String path;
    // lastModified is a primitive long, so it is never null. If it is left unset, the request
    // sends 0.
    protected long lastModified;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long value) {
        this.lastModified = value;
    }

}
