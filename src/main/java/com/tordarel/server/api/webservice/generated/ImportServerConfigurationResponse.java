/*
 * Response body of the import call, which wraps an ImportServerConfigurationResult in one element
 * named out.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the ImportServerConfiguration operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "ImportServerConfigurationResponse")
public class ImportServerConfigurationResponse {

    // The element is mandatory in the schema, but this plain reference may still be null after
    // unmarshalling if the element was missing.
    @XmlElement(required = true)
    protected ImportServerConfigurationResult out;

    public ImportServerConfigurationResult getOut() {
        return out;
    }

    public void setOut(ImportServerConfigurationResult value) {
        this.out = value;
    }

}
