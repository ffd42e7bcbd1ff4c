/*
 * Binds the GetGraphTracking fault detail through its single field. The root element and its child
 * carry the same name.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetGraphTracking_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getGraphTrackingFault"
})
@XmlRootElement(name = "GetGraphTracking_fault")
public class GetGraphTrackingFault {

    // The child element reuses the root name GetGraphTracking_fault, so renaming either changes
    // the XML format. Without the element, the field is null.
    @XmlElement(name = "GetGraphTracking_fault", required = true)
    protected String getGraphTrackingFault;

    public String getGetGraphTrackingFault() {
        return getGraphTrackingFault;
    }

    public void setGetGraphTrackingFault(String value) {
        this.getGraphTrackingFault = value;
    }

}
