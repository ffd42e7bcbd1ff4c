/*
 * Carries the error text of the config-check start fault as a single string that JAXB binds
 * through the field. Callers reach it as faultInfo on the matching exception.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element StartCheckConfigOperation_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startCheckConfigOperationFault"
})
@XmlRootElement(name = "StartCheckConfigOperation_fault")
public class StartCheckConfigOperationFault {

    // The inner element is named like the root, so the detail looks like a
    // StartCheckConfigOperation_fault element wrapped in another of the same name, with the
    // message inside the inner one.
    @XmlElement(name = "StartCheckConfigOperation_fault", required = true)
    protected String startCheckConfigOperationFault;

    public String getStartCheckConfigOperationFault() {
        return startCheckConfigOperationFault;
    }

    public void setStartCheckConfigOperationFault(String value) {
        this.startCheckConfigOperationFault = value;
    }

}
