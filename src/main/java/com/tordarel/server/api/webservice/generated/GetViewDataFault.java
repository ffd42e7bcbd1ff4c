/*
 * Fault detail holding one string, bound by field so that the XML child maps directly onto
 * getViewDataFault.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetViewData_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getViewDataFault"
})
@XmlRootElement(name = "GetViewData_fault")
public class GetViewDataFault {

    // The explicit name makes the child carry the same name as the root, so the XML nests
    // GetViewData_fault inside GetViewData_fault; the getter name getGetViewDataFault follows from
    // the field name.
    @XmlElement(name = "GetViewData_fault", required = true)
    protected String getViewDataFault;

    public String getGetViewDataFault() {
        return getViewDataFault;
    }

    public void setGetViewDataFault(String value) {
        this.getViewDataFault = value;
    }

}
