/*
 * Request body for the GetAllPublishedRestJobs operation, carrying a required session token and a
 * flag that controls SSL configuration.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "skipSslConfiguration"
})
@XmlRootElement(name = "GetAllPublishedRestJobs")
public class GetAllPublishedRestJobs {

    @XmlElement(required = true)
    protected String sessionToken;
    // Because this is a primitive boolean, the element is always written and defaults to false
    // when never set; it cannot be left out.
    protected boolean skipSslConfiguration;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public boolean isSkipSslConfiguration() {
        return skipSslConfiguration;
    }

    public void setSkipSslConfiguration(boolean value) {
        this.skipSslConfiguration = value;
    }

}
