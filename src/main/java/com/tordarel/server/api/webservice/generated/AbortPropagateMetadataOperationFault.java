/*
 * Carries the error text sent as SOAP fault detail when aborting a propagate-metadata operation
 * fails. AbortPropagateMetadataOperationFault_Exception keeps an instance of it as its faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element AbortPropagateMetadataOperationFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "abortPropagateMetadataOperationFault"
})
@XmlRootElement(name = "AbortPropagateMetadataOperationFault")
public class AbortPropagateMetadataOperationFault {

    // The root element and this child share one name, so the text sits inside an
    // AbortPropagateMetadataOperationFault element nested within another of the same name.
    @XmlElement(name = "AbortPropagateMetadataOperationFault", required = true)
    protected String abortPropagateMetadataOperationFault;

    public String getAbortPropagateMetadataOperationFault() {
        return abortPropagateMetadataOperationFault;
    }

    public void setAbortPropagateMetadataOperationFault(String value) {
        this.abortPropagateMetadataOperationFault = value;
    }

}
