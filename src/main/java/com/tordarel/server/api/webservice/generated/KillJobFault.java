/*
 * Binds the KillJobFault detail element, which wraps a child element of the same name;
 * KillJobFault_Exception carries an instance as its faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element KillJobFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "killJobFault"
})
@XmlRootElement(name = "KillJobFault")
public class KillJobFault {

    // The explicit name keeps the child element called KillJobFault rather than the Java field
    // name killJobFault.
    @XmlElement(name = "KillJobFault", required = true)
    protected String killJobFault;

    public String getKillJobFault() {
        return killJobFault;
    }

    public void setKillJobFault(String value) {
        this.killJobFault = value;
    }

}
