/*
 * Request body that submits a RestJobInfo to be judged, preceded by the session token. The
 * propOrder list fixes the token element first and the restjob element second.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the IsRestJobPublishable operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "restjob"
})
@XmlRootElement(name = "IsRestJobPublishable")
public class IsRestJobPublishable {

    @XmlElement(required = true)
    protected String sessionToken;
    // The schema requires the structure, yet the setter accepts null, and nothing here checks the
    // RestJobInfo contents.
    @XmlElement(required = true)
    protected RestJobInfo restjob;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public RestJobInfo getRestjob() {
        return restjob;
    }

    public void setRestjob(RestJobInfo value) {
        this.restjob = value;
    }

}
