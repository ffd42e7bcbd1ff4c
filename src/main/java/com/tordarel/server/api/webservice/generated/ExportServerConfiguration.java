/*
 * Request body of ExportServerConfiguration: a session token and export options, written in that
 * order under the root element ExportServerConfiguration.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the ExportServerConfiguration operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "options"
})
@XmlRootElement(name = "ExportServerConfiguration")
public class ExportServerConfiguration {

    // Both elements are marked required in the schema, but nothing here rejects nulls. Callers
    // must set both before the request is sent.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected ConfigurationExportOptions options;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public ConfigurationExportOptions getOptions() {
        return options;
    }

    public void setOptions(ConfigurationExportOptions value) {
        this.options = value;
    }

}
