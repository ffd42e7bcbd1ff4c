/*
 * Wraps the adapterHandle string returned by CreateAdapter as the single required child of the
 * reply's root element.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the CreateAdapter operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "adapterHandle"
})
@XmlRootElement(name = "CreateAdapterResponse")
public class CreateAdapterResponse {

    // Marked required in the schema. With FIELD access, JAXB binds this field directly rather than
    // going through the getter and setter.
    @XmlElement(required = true)
    protected String adapterHandle;

    public String getAdapterHandle() {
        return adapterHandle;
    }

    public void setAdapterHandle(String value) {
        this.adapterHandle = value;
    }

}
