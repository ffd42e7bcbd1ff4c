/*
 * Binds the MoveFile_fault detail element, one same-named child with the error text, carried by
 * MoveFileFaultMsg as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element MoveFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "moveFileFault"
})
@XmlRootElement(name = "MoveFile_fault")
public class MoveFileFault {

    // Without the explicit name the child would be written as moveFileFault instead of
    // MoveFile_fault.
    @XmlElement(name = "MoveFile_fault", required = true)
    protected String moveFileFault;

    public String getMoveFileFault() {
        return moveFileFault;
    }

    public void setMoveFileFault(String value) {
        this.moveFileFault = value;
    }

}
