/*
 * Carries the error text sent as SOAP fault detail when aborting a validate-connection operation
 * fails. AbortValidateConnectionOperationFaultMsg keeps an instance of it as faultInfo, and its
 * fault name matches the underscore element name rather than this class name.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element AbortValidateConnectionOperation_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "abortValidateConnectionOperationFault"
})
@XmlRootElement(name = "AbortValidateConnectionOperation_fault")
public class AbortValidateConnectionOperationFault {

    // The root and its child share the name AbortValidateConnectionOperation_fault, so the text is
    // nested one level inside an element of the same name.
    @XmlElement(name = "AbortValidateConnectionOperation_fault", required = true)
    protected String abortValidateConnectionOperationFault;

    public String getAbortValidateConnectionOperationFault() {
        return abortValidateConnectionOperationFault;
    }

    public void setAbortValidateConnectionOperationFault(String value) {
        this.abortValidateConnectionOperationFault = value;
    }

}
