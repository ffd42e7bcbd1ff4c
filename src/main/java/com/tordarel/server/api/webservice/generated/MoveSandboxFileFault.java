/*
 * Binds the MoveSandboxFile_fault detail element, one same-named child with the error text;
 * MoveSandboxFileFaultMsg carries an instance as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element MoveSandboxFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "moveSandboxFileFault"
})
@XmlRootElement(name = "MoveSandboxFile_fault")
public class MoveSandboxFileFault {

    // The explicit name turns the field moveSandboxFileFault into the element
    // MoveSandboxFile_fault, matching the name declared on the fault exception.
    @XmlElement(name = "MoveSandboxFile_fault", required = true)
    protected String moveSandboxFileFault;

    public String getMoveSandboxFileFault() {
        return moveSandboxFileFault;
    }

    public void setMoveSandboxFileFault(String value) {
        this.moveSandboxFileFault = value;
    }

}
