/*
 * Carries the GraphTrackingHierarchy result of GetGraphTracking as one out element bound to the
 * field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetGraphTracking operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetGraphTrackingResponse")
public class GetGraphTrackingResponse {

    // The required flag is a schema constraint only; an unmarshalled response without out leaves
    // getOut() returning null.
    @XmlElement(required = true)
    protected GraphTrackingHierarchy out;

    public GraphTrackingHierarchy getOut() {
        return out;
    }

    public void setOut(GraphTrackingHierarchy value) {
        this.out = value;
    }

}
