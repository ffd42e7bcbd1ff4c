/*
 * Holds the error text of the set-last-modified fault in one JAXB-bound string, which callers get
 * through faultInfo on the matching exception.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element SetLastModified_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "setLastModifiedFault"
})
@XmlRootElement(name = "SetLastModified_fault")
public class SetLastModifiedFault {

    // The child element's name equals the root's, so the detail nests a SetLastModified_fault
    // element inside another element of that name, and the text sits in the inner one.
    @XmlElement(name = "SetLastModified_fault", required = true)
    protected String setLastModifiedFault;

    public String getSetLastModifiedFault() {
        return setLastModifiedFault;
    }

    public void setSetLastModifiedFault(String value) {
        this.setLastModifiedFault = value;
    }

}
