/*
 * Holds the error text of a failed GetGraphExecutionLog call. GetGraphExecutionLogFaultMsg carries
 * it in faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetGraphExecutionLog_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getGraphExecutionLogFault"
})
@XmlRootElement(name = "GetGraphExecutionLog_fault")
public class GetGraphExecutionLogFault {

    // The element name GetGraphExecutionLog_fault is set explicitly because it differs from the
    // field name. It is marked required, but the value stays null if the element is missing.
    @XmlElement(name = "GetGraphExecutionLog_fault", required = true)
    protected String getGraphExecutionLogFault;

    public String getGetGraphExecutionLogFault() {
        return getGraphExecutionLogFault;
    }

    public void setGetGraphExecutionLogFault(String value) {
        this.getGraphExecutionLogFault = value;
    }

}
