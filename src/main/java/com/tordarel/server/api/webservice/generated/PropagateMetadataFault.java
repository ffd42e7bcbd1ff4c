/*
 * Maps this fault's detail to one string field, which callers reach through the faultInfo of the
 * matching exception. JAXB binds it through the field, not the accessors.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element PropagateMetadataFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "propagateMetadataFault"
})
@XmlRootElement(name = "PropagateMetadataFault")
public class PropagateMetadataFault {

    // The child element reuses the root element's name, so the detail nests an element named
    // PropagateMetadataFault inside another element of the same name, and the inner one holds the
    // text.
    @XmlElement(name = "PropagateMetadataFault", required = true)
    protected String propagateMetadataFault;

    public String getPropagateMetadataFault() {
        return propagateMetadataFault;
    }

    public void setPropagateMetadataFault(String value) {
        this.propagateMetadataFault = value;
    }

}
