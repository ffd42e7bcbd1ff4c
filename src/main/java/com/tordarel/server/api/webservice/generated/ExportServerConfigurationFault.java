/*
 * Detail body of the ExportServerConfigurationFault fault, carrying one string in an element named
 * like the root. ExportServerConfigurationFault_Exception holds an instance of it as its
 * faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element ExportServerConfigurationFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "exportServerConfigurationFault"
})
@XmlRootElement(name = "ExportServerConfigurationFault")
public class ExportServerConfigurationFault {

    // The explicit name keeps the capitalised element name; without it the name would follow the
    // lower-case field name.
    @XmlElement(name = "ExportServerConfigurationFault", required = true)
    protected String exportServerConfigurationFault;

    public String getExportServerConfigurationFault() {
        return exportServerConfigurationFault;
    }

    public void setExportServerConfigurationFault(String value) {
        this.exportServerConfigurationFault = value;
    }

}
