/*
 * Holds the error text sent as the SOAP fault detail of a DeleteFile call, and is the faultInfo of
 * DeleteFileFaultMsg. The root and its single text child are both named DeleteFile_fault.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element DeleteFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteFileFault"
})
@XmlRootElement(name = "DeleteFile_fault")
public class DeleteFileFault {

    @XmlElement(name = "DeleteFile_fault", required = true)
    protected String deleteFileFault;

    public String getDeleteFileFault() {
        return deleteFileFault;
    }

    public void setDeleteFileFault(String value) {
        this.deleteFileFault = value;
    }

}
