/*
 * Holds the error text sent as the SOAP fault detail of a DeleteDirectory call, and is the
 * faultInfo carried by DeleteDirectoryFaultMsg. The text element shares its name,
 * DeleteDirectory_fault, with the root, so it nests inside an element of the same name.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element DeleteDirectory_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deleteDirectoryFault"
})
@XmlRootElement(name = "DeleteDirectory_fault")
public class DeleteDirectoryFault {

    @XmlElement(name = "DeleteDirectory_fault", required = true)
    protected String deleteDirectoryFault;

    public String getDeleteDirectoryFault() {
        return deleteDirectoryFault;
    }

    public void setDeleteDirectoryFault(String value) {
        this.deleteDirectoryFault = value;
    }

}
