/*
 * Request wrapper carrying a session token followed by any number of encryptedText elements, one
 * element per list entry, written in list order.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the DecryptText operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "encryptedText"
})
@XmlRootElement(name = "DecryptText")
public class DecryptText {

    @XmlElement(required = true)
    protected String sessionToken;
    // There is no setter: callers fill the request by adding to the list that getEncryptedText
    // returns.
    protected List<String> encryptedText;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public List<String> getEncryptedText() {
        // Creating the list lazily means the getter never returns null. The list returned is the
        // field itself, so adding to it changes the request.
        if (encryptedText == null) {
            encryptedText = new ArrayList<String>();
        }
        return this.encryptedText;
    }

}
