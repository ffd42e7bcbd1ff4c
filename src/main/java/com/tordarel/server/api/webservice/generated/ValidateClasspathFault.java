/*
 * Holds the error text of a ValidateClasspathFault, which ValidateClasspathFault_Exception carries
 * as its faultInfo for the SOAP fault detail.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element ValidateClasspathFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "validateClasspathFault"
})
@XmlRootElement(name = "ValidateClasspathFault")
public class ValidateClasspathFault {

    // The annotation sets the element name. Because the root element matches it, the text is
    // nested inside a ValidateClasspathFault element of the same name.
    @XmlElement(name = "ValidateClasspathFault", required = true)
    protected String validateClasspathFault;

    public String getValidateClasspathFault() {
        return validateClasspathFault;
    }

    public void setValidateClasspathFault(String value) {
        this.validateClasspathFault = value;
    }

}
