/*
 * Request for an OAuth2 authorization URL carrying a session token, a config sandbox URL and a
 * WSProperties set. The URL comes back in GenerateOAuth2AuthorizationUrlResponse.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GenerateOAuth2AuthorizationUrl operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "configSandboxUrl",
    "properties"
})
@XmlRootElement(name = "GenerateOAuth2AuthorizationUrl")
public class GenerateOAuth2AuthorizationUrl {

    // All three elements are required in the schema, but none is checked for null here; the flag
    // only shapes the schema.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String configSandboxUrl;
    @XmlElement(required = true)
    protected WSProperties properties;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getConfigSandboxUrl() {
        return configSandboxUrl;
    }

    public void setConfigSandboxUrl(String value) {
        this.configSandboxUrl = value;
    }

    public WSProperties getProperties() {
        return properties;
    }

    public void setProperties(WSProperties value) {
        this.properties = value;
    }

}
