/*
 * Carries the rename fault's error text as one string bound by JAXB. The matching exception hands
 * it to callers as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element RenameFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "renameFileFault"
})
@XmlRootElement(name = "RenameFile_fault")
public class RenameFileFault {

    // The inner element's name matches the root's, so the detail reads as a RenameFile_fault
    // element nested in another RenameFile_fault, with the text inside the inner one.
    @XmlElement(name = "RenameFile_fault", required = true)
    protected String renameFileFault;

    public String getRenameFileFault() {
        return renameFileFault;
    }

    public void setRenameFileFault(String value) {
        this.renameFileFault = value;
    }

}
