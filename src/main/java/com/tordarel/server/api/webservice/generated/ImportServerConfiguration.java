/*
 * Request body for a configuration import, made of the session token, an options structure and the
 * binary content, marshalled in that order. Each of the three is mandatory in the schema, but the
 * setters accept null without complaint.
 */
package com.tordarel.server.api.webservice.generated;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the ImportServerConfiguration operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "options",
    "content"
})
@XmlRootElement(name = "ImportServerConfiguration")
public class ImportServerConfiguration {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected ImportServerConfigurationOptions options;
    // XmlMimeType marks the element as octet-stream binary, so JAX-WS can carry it as base64 text
    // or as an MTOM attachment. The DataHandler streams the bytes rather than holding them in a
    // field array.
    @XmlElement(required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler content;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public ImportServerConfigurationOptions getOptions() {
        return options;
    }

    public void setOptions(ImportServerConfigurationOptions value) {
        this.options = value;
    }

    public DataHandler getContent() {
        return content;
    }

    public void setContent(DataHandler value) {
        this.content = value;
    }

}
