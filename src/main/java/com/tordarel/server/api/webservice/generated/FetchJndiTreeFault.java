/*
 * Detail body of the FetchJndiTreeFault fault: one string in an element named like the root.
 * FetchJndiTreeFault_Exception carries an instance of it as its faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element FetchJndiTreeFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fetchJndiTreeFault"
})
@XmlRootElement(name = "FetchJndiTreeFault")
public class FetchJndiTreeFault {

    // The name attribute keeps the element capitalised to match the root element, rather than
    // following the field name.
    @XmlElement(name = "FetchJndiTreeFault", required = true)
    protected String fetchJndiTreeFault;

    public String getFetchJndiTreeFault() {
        return fetchJndiTreeFault;
    }

    public void setFetchJndiTreeFault(String value) {
        this.fetchJndiTreeFault = value;
    }

}
