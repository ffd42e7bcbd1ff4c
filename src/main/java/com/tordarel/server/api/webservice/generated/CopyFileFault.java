/*
 * Carries the error text sent as SOAP fault detail when a CopyFile call fails; CopyFileFaultMsg
 * holds it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element CopyFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "copyFileFault"
})
@XmlRootElement(name = "CopyFile_fault")
public class CopyFileFault {

    // The root and its child are both named CopyFile_fault, so the text is nested one level deep.
    @XmlElement(name = "CopyFile_fault", required = true)
    protected String copyFileFault;

    public String getCopyFileFault() {
        return copyFileFault;
    }

    public void setCopyFileFault(String value) {
        this.copyFileFault = value;
    }

}
