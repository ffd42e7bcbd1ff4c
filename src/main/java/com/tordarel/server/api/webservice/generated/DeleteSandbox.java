/*
 * Carries the inputs of a DeleteSandbox call: a session token, the sandbox code and an optional
 * deleteSandboxDir flag. JAXB binds the fields directly in the order given by propOrder.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the DeleteSandbox operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "code",
    "deleteSandboxDir"
})
@XmlRootElement(name = "DeleteSandbox")
public class DeleteSandbox {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String code;
    // A boxed Boolean, so it is null when the element is absent. isDeleteSandboxDir hands back
    // that null as is, and unboxing it into a boolean throws a NullPointerException, so callers
    // must check for null first.
    protected Boolean deleteSandboxDir;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public Boolean isDeleteSandboxDir() {
        return deleteSandboxDir;
    }

    public void setDeleteSandboxDir(Boolean value) {
        this.deleteSandboxDir = value;
    }

}
