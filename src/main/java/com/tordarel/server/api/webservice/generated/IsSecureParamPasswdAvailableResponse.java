/*
 * Response body holding a single boolean in an element named isAvailable, after the field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the IsSecureParamPasswdAvailable operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "isAvailable"
})
@XmlRootElement(name = "IsSecureParamPasswdAvailableResponse")
public class IsSecureParamPasswdAvailableResponse {

    // Primitive boolean, so an absent element leaves it false.
    @XmlElement(required = true)
    protected boolean isAvailable;

    // The getter is called isIsAvailable because the is prefix is added in front of a field name
    // that already starts with is.
    public boolean isIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(boolean value) {
        this.isAvailable = value;
    }

}
