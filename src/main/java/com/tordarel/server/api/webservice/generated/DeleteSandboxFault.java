/*
 * Holds the error text of a DeleteSandbox fault and is the faultInfo of
 * DeleteSandboxFault_Exception. Its element is named DeleteSandboxFault, without the _fault suffix
 * the file operations use, and the text child repeats that name.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element DeleteSandboxFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteSandboxFault"
})
@XmlRootElement(name = "DeleteSandboxFault")
public class DeleteSandboxFault {

    @XmlElement(name = "DeleteSandboxFault", required = true)
    protected String deleteSandboxFault;

    public String getDeleteSandboxFault() {
        return deleteSandboxFault;
    }

    public void setDeleteSandboxFault(String value) {
        this.deleteSandboxFault = value;
    }

}
