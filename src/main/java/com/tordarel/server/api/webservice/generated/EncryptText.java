/*
 * Carries the inputs of an EncryptText call: a session token and one plain text string. Both are
 * required, and JAXB writes them in the order sessionToken, text.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the EncryptText operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "text"
})
@XmlRootElement(name = "EncryptText")
public class EncryptText {

    @XmlElement(required = true)
    protected String sessionToken;
    // A single String, whereas DecryptText takes a list of encrypted strings.
    @XmlElement(required = true)
    protected String text;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

}
