/*
 * Binds the PrepareDataView request, which names a job by sandbox code and path, a component id,
 * metadata XML, a start record, a filter expression and job XML, all behind a session token. Every
 * field is declared required in the generated schema except startRecord, which as a primitive int
 * is always written anyway.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the PrepareDataView operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "jobPath",
    "componentId",
    "metadataXml",
    "startRecord",
    "filterExpression",
    "jobXml"
})
@XmlRootElement(name = "PrepareDataView")
public class PrepareDataView {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String jobPath;
    @XmlElement(required = true)
    protected String componentId;
    // metadataXml and jobXml hold XML text as plain strings, so it is escaped as character data on
    // the wire rather than embedded as elements.
    @XmlElement(required = true)
    protected String metadataXml;
    // Starts at 0 and stays there unless setStartRecord is called, so an unset request carries 0.
    protected int startRecord;
    // Declared required like the other strings; a null value is omitted when marshalled rather
    // than sent as an empty element.
    @XmlElement(required = true)
    protected String filterExpression;
    @XmlElement(required = true)
    protected String jobXml;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getJobPath() {
        return jobPath;
    }

    public void setJobPath(String value) {
        this.jobPath = value;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String value) {
        this.componentId = value;
    }

    public String getMetadataXml() {
        return metadataXml;
    }

    public void setMetadataXml(String value) {
        this.metadataXml = value;
    }

    public int getStartRecord() {
        return startRecord;
    }

    public void setStartRecord(int value) {
        this.startRecord = value;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String value) {
        this.filterExpression = value;
    }

    public String getJobXml() {
        return jobXml;
    }

    public void setJobXml(String value) {
        this.jobXml = value;
    }

}
