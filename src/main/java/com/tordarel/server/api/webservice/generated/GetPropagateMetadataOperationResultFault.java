/*
 * Binds the GetPropagateMetadataOperationResult fault detail through one field. The root element
 * GetPropagateMetadataOperationResultFault wraps a child of the same name holding the error text.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetPropagateMetadataOperationResultFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getPropagateMetadataOperationResultFault"
})
@XmlRootElement(name = "GetPropagateMetadataOperationResultFault")
public class GetPropagateMetadataOperationResultFault {

    // The child name repeats the root name, so the wire form nests the element inside itself.
    // Changing either name alters the XML, and a missing child leaves null.
    @XmlElement(name = "GetPropagateMetadataOperationResultFault", required = true)
    protected String getPropagateMetadataOperationResultFault;

    public String getGetPropagateMetadataOperationResultFault() {
        return getPropagateMetadataOperationResultFault;
    }

    public void setGetPropagateMetadataOperationResultFault(String value) {
        this.getPropagateMetadataOperationResultFault = value;
    }

}
