/*
 * Fault detail for a failed configuration import, holding one string element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element ImportServerConfigurationFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "importServerConfigurationFault"
})
@XmlRootElement(name = "ImportServerConfigurationFault")
public class ImportServerConfigurationFault {

    // The explicit element name reuses the root name, so the string sits in an
    // ImportServerConfigurationFault child inside an ImportServerConfigurationFault root; the
    // getter name doubles that name as well.
    @XmlElement(name = "ImportServerConfigurationFault", required = true)
    protected String importServerConfigurationFault;

    public String getImportServerConfigurationFault() {
        return importServerConfigurationFault;
    }

    public void setImportServerConfigurationFault(String value) {
        this.importServerConfigurationFault = value;
    }

}
