/*
 * Returns the single boolean result of a CreateFile request.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the CreateFile operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "CreateFileResponse")
public class CreateFileResponse {

    // This is a primitive, so it can't be null; if the element is absent on unmarshal, it reads as
    // false.
    @XmlElement(required = true)
    protected boolean out;

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean value) {
        this.out = value;
    }

}
