/*
 * Binds the GetServerLog fault detail through one field. The root element GetServerLogFault wraps
 * a child with the same name.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetServerLogFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getServerLogFault"
})
@XmlRootElement(name = "GetServerLogFault")
public class GetServerLogFault {

    // Root and child share the name GetServerLogFault, so the element nests inside itself;
    // renaming either changes the XML.
    @XmlElement(name = "GetServerLogFault", required = true)
    protected String getServerLogFault;

    public String getGetServerLogFault() {
        return getServerLogFault;
    }

    public void setGetServerLogFault(String value) {
        this.getServerLogFault = value;
    }

}
