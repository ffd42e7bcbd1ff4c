/*
 * Response body of the GetSystemProperties call, whose single child element holds a WSProperties
 * structure that JAXB binds directly to the field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetSystemProperties operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetSystemPropertiesResponse")
public class GetSystemPropertiesResponse {

    // The annotation gives no name, so the element is called out after the field.
    @XmlElement(required = true)
    protected WSProperties out;

    public WSProperties getOut() {
        return out;
    }

    public void setOut(WSProperties value) {
        this.out = value;
    }

}
