/*
 * Carries an import's status together with its report, both mandatory and written in that order.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of a configuration import with its report; the report is the XML element of the import record.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImportServerConfigurationResult", propOrder = {
    "status",
    "report"
})
public class ImportServerConfigurationResult {

    // XmlSchemaType string writes the enum as its constant name, so the XML shows SUCCESS or
    // FAILURE.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ImportServerConfigurationStatus status;
    // Typed as Object, so JAXB does not bind the report to a fixed class; callers have to inspect
    // its runtime type before using it.
    @XmlElement(required = true)
    protected Object report;

    public ImportServerConfigurationStatus getStatus() {
        return status;
    }

    public void setStatus(ImportServerConfigurationStatus value) {
        this.status = value;
    }

    public Object getReport() {
        return report;
    }

    public void setReport(Object value) {
        this.report = value;
    }

}
