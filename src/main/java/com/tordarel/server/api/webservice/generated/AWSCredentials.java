/*
 * Holds a set of temporary AWS credentials bound to XML, with elements written in the order
 * accessKeyId, secretAccessKey, sessionToken, expiration.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Temporary credentials for connecting to AWS; expiration is in milliseconds since the epoch, 0 when they do not expire.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AWSCredentials", propOrder = {
    "accessKeyId",
    "secretAccessKey",
    "sessionToken",
    "expiration"
})
public class AWSCredentials {

    // FIELD access means JAXB reads and writes these fields directly, not through the getters and
    // setters below.
    @XmlElement(required = true)
    protected String accessKeyId;
    @XmlElement(required = true)
    protected String secretAccessKey;
    // Not marked required, so the element may be absent and the field then stays null.
    protected String sessionToken;
    // Primitive long: when the element is missing it stays 0, which the class comment treats as
    // credentials that do not expire.
    protected long expiration;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String value) {
        this.accessKeyId = value;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String value) {
        this.secretAccessKey = value;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long value) {
        this.expiration = value;
    }

}
