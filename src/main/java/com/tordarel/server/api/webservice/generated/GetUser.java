/*
 * Request body that names one user by name, sent with the session token. Because propOrder fixes
 * the child sequence, the token element always precedes the user name element in the XML.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetUser operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "userName"
})
@XmlRootElement(name = "GetUser")
public class GetUser {

    @XmlElement(required = true)
    protected String sessionToken;
    // Both elements are mandatory in the schema, yet the setters accept any string, null included,
    // with no check.
    @XmlElement(required = true)
    protected String userName;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

}
