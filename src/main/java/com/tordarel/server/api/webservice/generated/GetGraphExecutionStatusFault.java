/*
 * Binds the GetGraphExecutionStatus fault detail to XML through its one field, since access is
 * FIELD. The anonymous type leaves the root element name as the only name on the wire.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetGraphExecutionStatus_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getGraphExecutionStatusFault"
})
@XmlRootElement(name = "GetGraphExecutionStatus_fault")
public class GetGraphExecutionStatusFault {

    // Root and child share the name GetGraphExecutionStatus_fault, so the detail nests that
    // element inside itself. The required flag only shapes the schema, and a missing child
    // unmarshals to null.
    @XmlElement(name = "GetGraphExecutionStatus_fault", required = true)
    protected String getGraphExecutionStatusFault;

    public String getGetGraphExecutionStatusFault() {
        return getGraphExecutionStatusFault;
    }

    public void setGetGraphExecutionStatusFault(String value) {
        this.getGraphExecutionStatusFault = value;
    }

}
