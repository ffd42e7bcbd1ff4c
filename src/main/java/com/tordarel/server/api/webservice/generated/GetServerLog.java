/*
 * Holds the GetServerLog arguments, with sessionToken written before since per propOrder, both
 * bound directly to fields.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetServerLog operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "since"
})
@XmlRootElement(name = "GetServerLog")
public class GetServerLog {

    @XmlElement(required = true)
    protected String sessionToken;
    // since is held as a raw String and never parsed here, so its format is set elsewhere.
    // Required applies only to the schema.
    @XmlElement(required = true)
    protected String since;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSince() {
        return since;
    }

    public void setSince(String value) {
        this.since = value;
    }

}
