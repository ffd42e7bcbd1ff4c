/*
 * Holds the error text sent as the SOAP fault detail of a CreateSandboxFile call, and is the
 * faultInfo carried by CreateSandboxFileFaultMsg. The root element and its one child share the
 * name CreateSandboxFile_fault, so the text sits one level deep inside an element of the same
 * name.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element CreateSandboxFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createSandboxFileFault"
})
@XmlRootElement(name = "CreateSandboxFile_fault")
public class CreateSandboxFileFault {

    @XmlElement(name = "CreateSandboxFile_fault", required = true)
    protected String createSandboxFileFault;

    public String getCreateSandboxFileFault() {
        return createSandboxFileFault;
    }

    public void setCreateSandboxFileFault(String value) {
        this.createSandboxFileFault = value;
    }

}
