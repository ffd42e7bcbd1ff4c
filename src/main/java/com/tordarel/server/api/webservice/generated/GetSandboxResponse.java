/*
 * Carries the SandboxInfo result of GetSandbox in an element named sandbox.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetSandbox operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sandbox"
})
@XmlRootElement(name = "GetSandboxResponse")
public class GetSandboxResponse {

    // Optional in the schema because it has no XmlElement annotation, so getSandbox() can return
    // null.
    protected SandboxInfo sandbox;

    public SandboxInfo getSandbox() {
        return sandbox;
    }

    public void setSandbox(SandboxInfo value) {
        this.sandbox = value;
    }

}
