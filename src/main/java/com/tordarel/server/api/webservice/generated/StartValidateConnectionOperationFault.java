/*
 * Holds the error text of a StartValidateConnectionOperation_fault.
 * StartValidateConnectionOperationFaultMsg keeps an instance as its faultInfo, and that instance
 * becomes the SOAP fault detail.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element StartValidateConnectionOperation_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startValidateConnectionOperationFault"
})
@XmlRootElement(name = "StartValidateConnectionOperation_fault")
public class StartValidateConnectionOperationFault {

    // The XML name is set explicitly because the Java field name differs. Since the root element
    // shares that name, the detail nests as StartValidateConnectionOperation_fault inside
    // StartValidateConnectionOperation_fault, and the text sits in the inner element.
    @XmlElement(name = "StartValidateConnectionOperation_fault", required = true)
    protected String startValidateConnectionOperationFault;

    public String getStartValidateConnectionOperationFault() {
        return startValidateConnectionOperationFault;
    }

    public void setStartValidateConnectionOperationFault(String value) {
        this.startValidateConnectionOperationFault = value;
    }

}
