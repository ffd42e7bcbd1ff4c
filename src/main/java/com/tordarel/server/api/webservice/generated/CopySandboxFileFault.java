/*
 * Carries the error text sent as SOAP fault detail when a sandbox file copy fails;
 * CopySandboxFileFaultMsg holds it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element CopySandboxFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "copySandboxFileFault"
})
@XmlRootElement(name = "CopySandboxFile_fault")
public class CopySandboxFileFault {

    // The root and its child are both named CopySandboxFile_fault, so the text is nested one level
    // deep.
    @XmlElement(name = "CopySandboxFile_fault", required = true)
    protected String copySandboxFileFault;

    public String getCopySandboxFileFault() {
        return copySandboxFileFault;
    }

    public void setCopySandboxFileFault(String value) {
        this.copySandboxFileFault = value;
    }

}
