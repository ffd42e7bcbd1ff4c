/*
 * Fault detail for a failed KillGraph call, wrapping one string.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element KillGraph_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "killGraphFault"
})
@XmlRootElement(name = "KillGraph_fault")
public class KillGraphFault {

    // The explicit name makes the child element share the root's name, so the XML reads
    // KillGraph_fault inside KillGraph_fault.
    @XmlElement(name = "KillGraph_fault", required = true)
    protected String killGraphFault;

    public String getKillGraphFault() {
        return killGraphFault;
    }

    public void setKillGraphFault(String value) {
        this.killGraphFault = value;
    }

}
