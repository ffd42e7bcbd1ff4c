/*
 * Returns the generated OAuth2 authorization URL in the url element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GenerateOAuth2AuthorizationUrl operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "url"
})
@XmlRootElement(name = "GenerateOAuth2AuthorizationUrlResponse")
public class GenerateOAuth2AuthorizationUrlResponse {

    // Required in the schema and held as a plain string; it is not parsed or checked as a URL
    // here.
    @XmlElement(required = true)
    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

}
