/*
 * Carries the error text of a failed GetCheckConfigResult call as a fault detail element.
 * GetCheckConfigResultFaultMsg holds one of these in faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetCheckConfigResult_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getCheckConfigResultFault"
})
@XmlRootElement(name = "GetCheckConfigResult_fault")
public class GetCheckConfigResultFault {

    // The element name is set explicitly because it differs from the field name. JAXB binds the
    // field directly, so the value stays null when the element is absent.
    @XmlElement(name = "GetCheckConfigResult_fault", required = true)
    protected String getCheckConfigResultFault;

    public String getGetCheckConfigResultFault() {
        return getCheckConfigResultFault;
    }

    public void setGetCheckConfigResultFault(String value) {
        this.getCheckConfigResultFault = value;
    }

}
