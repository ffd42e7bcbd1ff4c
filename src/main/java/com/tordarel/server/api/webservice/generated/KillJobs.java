/*
 * Binds the KillJobs request: a session token and then a KillJobFilter, the filter being a nested
 * element of the named KillJobFilter type.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the KillJobs operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "filter"
})
@XmlRootElement(name = "KillJobs")
public class KillJobs {

    @XmlElement(required = true)
    protected String sessionToken;
    // Declared required in the schema; an empty KillJobFilter still satisfies it, since every
    // field of that type is optional.
    @XmlElement(required = true)
    protected KillJobFilter filter;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public KillJobFilter getFilter() {
        return filter;
    }

    public void setFilter(KillJobFilter value) {
        this.filter = value;
    }

}
