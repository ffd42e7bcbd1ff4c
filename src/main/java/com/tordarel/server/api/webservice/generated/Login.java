/*
 * Binds the Login request with username, password and locale in that order, each declared required
 * in the generated schema; the matching LoginResponse returns a Session.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the Login operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "username",
    "password",
    "locale"
})
@XmlRootElement(name = "Login")
public class Login {

    @XmlElement(required = true)
    protected String username;
    // All three fields are plain strings; with field access JAXB ignores these accessors, and a
    // null field is simply left out of the marshalled message.
    @XmlElement(required = true)
    protected String password;
    @XmlElement(required = true)
    protected String locale;

    public String getUsername() {
        return username;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

}
