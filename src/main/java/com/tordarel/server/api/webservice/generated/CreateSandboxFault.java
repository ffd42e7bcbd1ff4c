/*
 * Carries the error text sent as SOAP fault detail when creating a sandbox fails;
 * CreateSandboxFault_Exception holds it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element CreateSandboxFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createSandboxFault"
})
@XmlRootElement(name = "CreateSandboxFault")
public class CreateSandboxFault {

    // The root element and this child share the name CreateSandboxFault, so the text is nested one
    // level inside an element of the same name.
    @XmlElement(name = "CreateSandboxFault", required = true)
    protected String createSandboxFault;

    public String getCreateSandboxFault() {
        return createSandboxFault;
    }

    public void setCreateSandboxFault(String value) {
        this.createSandboxFault = value;
    }

}
