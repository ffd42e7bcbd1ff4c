/*
 * Wraps the single required encryptedText String returned by an EncryptText call.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the EncryptText operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "encryptedText"
})
@XmlRootElement(name = "EncryptTextResponse")
public class EncryptTextResponse {

    // One String, matching the single text of the request.
    @XmlElement(required = true)
    protected String encryptedText;

    public String getEncryptedText() {
        return encryptedText;
    }

    public void setEncryptedText(String value) {
        this.encryptedText = value;
    }

}
