/*
 * Holds the error text of an echo fault and is the faultInfo of EchoFault_Exception. The root
 * element and its text child are both named EchoFault.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element EchoFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "echoFault"
})
@XmlRootElement(name = "EchoFault")
public class EchoFault {

    @XmlElement(name = "EchoFault", required = true)
    protected String echoFault;

    public String getEchoFault() {
        return echoFault;
    }

    public void setEchoFault(String value) {
        this.echoFault = value;
    }

}
