/*
 * Binds the GetSandboxRoot fault detail through one field. The root element GetSandboxRootFault
 * wraps a same-named child.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetSandboxRootFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getSandboxRootFault"
})
@XmlRootElement(name = "GetSandboxRootFault")
public class GetSandboxRootFault {

    // The child reuses the root name GetSandboxRootFault, so the detail nests that element within
    // itself; a missing child leaves null.
    @XmlElement(name = "GetSandboxRootFault", required = true)
    protected String getSandboxRootFault;

    public String getGetSandboxRootFault() {
        return getSandboxRootFault;
    }

    public void setGetSandboxRootFault(String value) {
        this.getSandboxRootFault = value;
    }

}
