/*
 * Binds the GetJobExecutionHierarchy fault detail: a root element GetJobExecutionHierarchyFault
 * wrapping one same-named child holding the error text.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetJobExecutionHierarchyFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getJobExecutionHierarchyFault"
})
@XmlRootElement(name = "GetJobExecutionHierarchyFault")
public class GetJobExecutionHierarchyFault {

    // Root and child share the name GetJobExecutionHierarchyFault, so the element nests inside
    // itself. If the child is absent, the field stays null despite the required flag.
    @XmlElement(name = "GetJobExecutionHierarchyFault", required = true)
    protected String getJobExecutionHierarchyFault;

    public String getGetJobExecutionHierarchyFault() {
        return getJobExecutionHierarchyFault;
    }

    public void setGetJobExecutionHierarchyFault(String value) {
        this.getJobExecutionHierarchyFault = value;
    }

}
