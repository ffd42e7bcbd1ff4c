/*
 * Binds the KillJobsFault detail element around one same-named child with the error text;
 * KillJobsFault_Exception holds an instance as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element KillJobsFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "killJobsFault"
})
@XmlRootElement(name = "KillJobsFault")
public class KillJobsFault {

    // The explicit name maps the Java field killJobsFault to the child element KillJobsFault,
    // keeping the capital first letter on the wire.
    @XmlElement(name = "KillJobsFault", required = true)
    protected String killJobsFault;

    public String getKillJobsFault() {
        return killJobsFault;
    }

    public void setKillJobsFault(String value) {
        this.killJobsFault = value;
    }

}
