/*
 * Response wrapper whose decryptedText list is written as one repeated element per entry, in list
 * order; an empty list writes no elements.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the DecryptText operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "decryptedText"
})
@XmlRootElement(name = "DecryptTextResponse")
public class DecryptTextResponse {

    protected List<String> decryptedText;

    public List<String> getDecryptedText() {
        // Lazy creation keeps the getter from returning null, even when the response had no
        // decryptedText elements; the returned list is the live field.
        if (decryptedText == null) {
            decryptedText = new ArrayList<String>();
        }
        return this.decryptedText;
    }

}
