/*
 * Carries the GetSecret result as one Secret object bound to the field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetSecret operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "secret"
})
@XmlRootElement(name = "GetSecretResponse")
public class GetSecretResponse {

    // The element name is Secret with a capital S while the field is secret, so the XML name comes
    // from this annotation. Without required, the element is optional and may unmarshal as null.
    @XmlElement(name = "Secret")
    protected Secret secret;

    public Secret getSecret() {
        return secret;
    }

    public void setSecret(Secret value) {
        this.secret = value;
    }

}
