/*
 * Holds the error text of a failed GetEdgeDebugMetadata call. GetEdgeDebugMetadataFault_Exception
 * carries it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetEdgeDebugMetadataFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getEdgeDebugMetadataFault"
})
@XmlRootElement(name = "GetEdgeDebugMetadataFault")
public class GetEdgeDebugMetadataFault {

    // The explicit element name GetEdgeDebugMetadataFault differs from the field name. The value
    // stays null if the element is missing.
    @XmlElement(name = "GetEdgeDebugMetadataFault", required = true)
    protected String getEdgeDebugMetadataFault;

    public String getGetEdgeDebugMetadataFault() {
        return getEdgeDebugMetadataFault;
    }

    public void setGetEdgeDebugMetadataFault(String value) {
        this.getEdgeDebugMetadataFault = value;
    }

}
