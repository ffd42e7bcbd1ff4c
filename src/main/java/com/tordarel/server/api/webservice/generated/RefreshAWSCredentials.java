/*
 * Request body that sends only the caller's session token. The matching response type has no
 * content, so the caller gets nothing back but the reply itself.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the RefreshAWSCredentials operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken"
})
@XmlRootElement(name = "RefreshAWSCredentials")
public class RefreshAWSCredentials {

    // Required in the mapping, but JAXB by itself does not reject a null token unless schema
    // validation is turned on.
    @XmlElement(required = true)
    protected String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

}
