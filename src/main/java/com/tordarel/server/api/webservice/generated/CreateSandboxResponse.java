/*
 * Wraps the SandboxInfo result of a CreateSandbox call in the single out element of
 * CreateSandboxResponse.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the CreateSandbox operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "CreateSandboxResponse")
public class CreateSandboxResponse {

    // Not marked required, so out reads back as null when the element is absent.
    protected SandboxInfo out;

    public SandboxInfo getOut() {
        return out;
    }

    public void setOut(SandboxInfo value) {
        this.out = value;
    }

}
