/*
 * Wraps the error text of the start-propagation fault in one JAXB-bound string. The matching
 * exception passes it to callers as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element StartPropagateMetadataOperationFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startPropagateMetadataOperationFault"
})
@XmlRootElement(name = "StartPropagateMetadataOperationFault")
public class StartPropagateMetadataOperationFault {

    // The child element's name repeats the root's, so the detail contains a
    // StartPropagateMetadataOperationFault element inside another of that name, and the inner one
    // holds the error text.
    @XmlElement(name = "StartPropagateMetadataOperationFault", required = true)
    protected String startPropagateMetadataOperationFault;

    public String getStartPropagateMetadataOperationFault() {
        return startPropagateMetadataOperationFault;
    }

    public void setStartPropagateMetadataOperationFault(String value) {
        this.startPropagateMetadataOperationFault = value;
    }

}
