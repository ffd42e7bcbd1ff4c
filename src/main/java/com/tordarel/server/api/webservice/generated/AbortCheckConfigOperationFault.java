/*
 * Binds the fault detail of the AbortCheckConfigOperation call to XML as a single string.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element AbortCheckConfigOperation_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "abortCheckConfigOperationFault"
})
@XmlRootElement(name = "AbortCheckConfigOperation_fault")
public class AbortCheckConfigOperationFault {

    // The child element has the same name as the root element, AbortCheckConfigOperation_fault, so
    // the XML nests two elements of that name; required=true marks the child mandatory in the
    // schema.
    @XmlElement(name = "AbortCheckConfigOperation_fault", required = true)
    protected String abortCheckConfigOperationFault;

    public String getAbortCheckConfigOperationFault() {
        return abortCheckConfigOperationFault;
    }

    public void setAbortCheckConfigOperationFault(String value) {
        this.abortCheckConfigOperationFault = value;
    }

}
