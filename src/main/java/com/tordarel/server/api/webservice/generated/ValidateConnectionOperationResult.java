/*
 * Pairs a ValidateConnectionOperationStatus with an optional error message, written as a status
 * element followed by an errorMessage element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of an asynchronous connection validation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateConnectionOperationResult", propOrder = {
    "status",
    "errorMessage"
})
public class ValidateConnectionOperationResult {

    // XmlSchemaType string writes the enum as its constant name. For example, TIMEOUT becomes the
    // text TIMEOUT, and unmarshalling maps the text back by name.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ValidateConnectionOperationStatus status;
    // This element is optional, so it is null when absent. Nothing in this class ties it to any
    // particular status.
    protected String errorMessage;

    public ValidateConnectionOperationStatus getStatus() {
        return status;
    }

    public void setStatus(ValidateConnectionOperationStatus value) {
        this.status = value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

}
