/*
 * Holds the error text of an UpdateSecureParamPasswdFault. UpdateSecureParamPasswdFault_Exception
 * keeps an instance as its faultInfo for the SOAP fault detail.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element UpdateSecureParamPasswdFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "updateSecureParamPasswdFault"
})
@XmlRootElement(name = "UpdateSecureParamPasswdFault")
public class UpdateSecureParamPasswdFault {

    // The annotation gives the element name, not the field name. Because the root element has the
    // same name, the text is nested one level down inside an UpdateSecureParamPasswdFault element
    // of the same name.
    @XmlElement(name = "UpdateSecureParamPasswdFault", required = true)
    protected String updateSecureParamPasswdFault;

    public String getUpdateSecureParamPasswdFault() {
        return updateSecureParamPasswdFault;
    }

    public void setUpdateSecureParamPasswdFault(String value) {
        this.updateSecureParamPasswdFault = value;
    }

}
