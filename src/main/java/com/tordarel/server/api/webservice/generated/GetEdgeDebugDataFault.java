/*
 * Holds the error text reported when GetEdgeDebugData fails. GetEdgeDebugDataFaultMsg carries it
 * as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetEdgeDebugData_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getEdgeDebugDataFault"
})
@XmlRootElement(name = "GetEdgeDebugData_fault")
public class GetEdgeDebugDataFault {

    // The element name GetEdgeDebugData_fault is given explicitly because it does not match the
    // field name. The text is null when the element is missing.
    @XmlElement(name = "GetEdgeDebugData_fault", required = true)
    protected String getEdgeDebugDataFault;

    public String getGetEdgeDebugDataFault() {
        return getEdgeDebugDataFault;
    }

    public void setGetEdgeDebugDataFault(String value) {
        this.getEdgeDebugDataFault = value;
    }

}
