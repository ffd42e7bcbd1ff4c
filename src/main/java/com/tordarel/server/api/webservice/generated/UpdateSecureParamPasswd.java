/*
 * Carries an UpdateSecureParamPasswd request: a session token and the new password, written as two
 * child elements in that order. The reply is an empty UpdateSecureParamPasswdResponse.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the UpdateSecureParamPasswd operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "pwd"
})
@XmlRootElement(name = "UpdateSecureParamPasswd")
public class UpdateSecureParamPasswd {

    @XmlElement(required = true)
    protected String sessionToken;
    // The value is held and marshalled exactly as given, as the text of a pwd element.
    @XmlElement(required = true)
    protected String pwd;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String value) {
        this.pwd = value;
    }

}
