/*
 * Response body of the GetServerPlatform call, holding one string that JAXB fills from the
 * serverPlatform child element when the message is unmarshalled.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetServerPlatform operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "serverPlatform"
})
@XmlRootElement(name = "GetServerPlatformResponse")
public class GetServerPlatformResponse {

    // Marked mandatory in the schema, but the field is a plain String, so a caller that reads it
    // should still be ready for null.
    @XmlElement(required = true)
    protected String serverPlatform;

    public String getServerPlatform() {
        return serverPlatform;
    }

    public void setServerPlatform(String value) {
        this.serverPlatform = value;
    }

}
