/*
 * Response body that wraps an IsOAuth2ConnectionAuthorizedResult in one element named out, bound
 * directly to the field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the IsOAuth2ConnectionAuthorized operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "IsOAuth2ConnectionAuthorizedResponse")
public class IsOAuth2ConnectionAuthorizedResponse {

    // Mandatory in the schema, though a missing element would leave this reference null.
    @XmlElement(required = true)
    protected IsOAuth2ConnectionAuthorizedResult out;

    public IsOAuth2ConnectionAuthorizedResult getOut() {
        return out;
    }

    public void setOut(IsOAuth2ConnectionAuthorizedResult value) {
        this.out = value;
    }

}
