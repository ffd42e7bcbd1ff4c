/*
 * Holds the fault message that JAXB writes, by field access, as the DebugFault detail element;
 * DebugFault fills one from its own message when it is given none.
 */
package com.tordarel.server.api.debug.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Detail of a fault of the debug service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "message"
})
@XmlRootElement(name = "DebugFault")
public class DebugFaultInfo {

    // Marked required, so the schema declares the message element as mandatory.
    @XmlElement(required = true)
    protected String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
