/*
 * Holds the GetSecret arguments in propOrder order: sessionToken, secretManager, then secretName.
 * Each is a required String that the accessors store and return unchanged.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetSecret operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "secretManager",
    "secretName"
})
@XmlRootElement(name = "GetSecret")
public class GetSecret {

    // The required flag on all three fields is a schema constraint only; unmarshalling a request
    // that lacks one leaves it null.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String secretManager;
    // Passed as given; no naming rule is enforced here.
    @XmlElement(required = true)
    protected String secretName;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSecretManager() {
        return secretManager;
    }

    public void setSecretManager(String value) {
        this.secretManager = value;
    }

    public String getSecretName() {
        return secretName;
    }

    public void setSecretName(String value) {
        this.secretName = value;
    }

}
