/*
 * Returns a CheckConfigOperationResult in the out element, as the body of the
 * GetCheckConfigOperationResult reply.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetCheckConfigOperationResult operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetCheckConfigOperationResultResponse")
public class GetCheckConfigOperationResultResponse {

    // Marked required, so the schema expects a result in every reply. Nothing in Java prevents the
    // field from being null.
    @XmlElement(required = true)
    protected CheckConfigOperationResult out;

    public CheckConfigOperationResult getOut() {
        return out;
    }

    public void setOut(CheckConfigOperationResult value) {
        this.out = value;
    }

}
