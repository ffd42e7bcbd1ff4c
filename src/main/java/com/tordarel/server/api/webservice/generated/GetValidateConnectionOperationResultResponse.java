/*
 * Response body that returns a ValidateConnectionOperationResult under a single element named out,
 * which JAXB binds straight to the field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetValidateConnectionOperationResult operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetValidateConnectionOperationResultResponse")
public class GetValidateConnectionOperationResultResponse {

    // Mandatory in the schema, but nothing here stops the field from staying null if the element
    // is missing.
    @XmlElement(required = true)
    protected ValidateConnectionOperationResult out;

    public ValidateConnectionOperationResult getOut() {
        return out;
    }

    public void setOut(ValidateConnectionOperationResult value) {
        this.out = value;
    }

}
