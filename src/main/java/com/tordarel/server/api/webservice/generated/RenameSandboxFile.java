/*
 * Request body for renaming a file. The session token identifies the caller, the sandbox code and
 * path point at the file, and newName gives the new name. JAXB fills the fields directly and
 * writes them in propOrder sequence.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the RenameSandboxFile operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "path",
    "newName"
})
@XmlRootElement(name = "RenameSandboxFile")
public class RenameSandboxFile {

    // All four elements are required in the mapping, but JAXB does not reject null values unless
    // schema validation is switched on.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String path;
    // XML order comes from propOrder, not from field order. Reordering these fields changes
    // nothing on the wire, while editing propOrder does.
    @XmlElement(required = true)
    protected String newName;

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

    public String getNewName() {
        return newName;
    }

    public void setNewName(String value) {
        this.newName = value;
    }

}
