/*
 * Groups the token, user name and message of a login outcome as three JAXB fields written in
 * propOrder.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a login: the session token and user name, or the messages why the login failed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Session", propOrder = {
    "sessionToken",
    "userName",
    "message"
})
public class Session {

    // None of the three is marked required, so each can be null. Callers must check which ones are
    // set rather than assume a token is present.
    protected String sessionToken;
    protected String userName;
    protected String message;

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

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

}
