/*
 * Returns a handle as a long, bound by JAXB straight through the field. Unlike the other responses
 * here, the element is named handle rather than out.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the StartPropagateMetadataOperation operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "handle"
})
@XmlRootElement(name = "StartPropagateMetadataOperationResponse")
public class StartPropagateMetadataOperationResponse {

    // As a primitive, handle reads as 0 when the element is absent.
    @XmlElement(required = true)
    protected long handle;

    public long getHandle() {
        return handle;
    }

    public void setHandle(long value) {
        this.handle = value;
    }

}
