/*
 * Carries the error text sent as SOAP fault detail when creating a file fails; CreateFileFaultMsg
 * holds it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element CreateFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createFileFault"
})
@XmlRootElement(name = "CreateFile_fault")
public class CreateFileFault {

    // The root and its child are both named CreateFile_fault, so the text is nested one level
    // inside an element of the same name.
    @XmlElement(name = "CreateFile_fault", required = true)
    protected String createFileFault;

    public String getCreateFileFault() {
        return createFileFault;
    }

    public void setCreateFileFault(String value) {
        this.createFileFault = value;
    }

}
