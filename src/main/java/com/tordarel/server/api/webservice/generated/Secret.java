/*
 * Holds one named secret with its value, expiry time and enabled flag. JAXB binds the fields
 * directly and writes them in propOrder.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A secret read from a secret manager; expiresOn is in milliseconds since the epoch, 0 for no expiry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Secret", propOrder = {
    "name",
    "value",
    "expiresOn",
    "enabled"
})
public class Secret {

    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String value;
    // A missing expiresOn element leaves 0, which falls under the no-expiry rule. A check such as
    // expiresOn != 0 && expiresOn < System.currentTimeMillis() therefore never treats such a
    // secret as expired.
    protected long expiresOn;
    // enabled has no required flag and defaults to false when the element is absent.
    protected boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getExpiresOn() {
        return expiresOn;
    }

    public void setExpiresOn(long value) {
        this.expiresOn = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

}
