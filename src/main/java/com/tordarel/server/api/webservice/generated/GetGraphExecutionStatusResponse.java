/*
 * Carries the ExecutionStatus result of GetGraphExecutionStatus in one out element, bound straight
 * to the field because access is FIELD.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetGraphExecutionStatus operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetGraphExecutionStatusResponse")
public class GetGraphExecutionStatusResponse {

    // The required flag marks the element mandatory in the schema only; if a message lacks it, out
    // stays null and getOut() returns null.
    @XmlElement(required = true)
    protected ExecutionStatus out;

    public ExecutionStatus getOut() {
        return out;
    }

    public void setOut(ExecutionStatus value) {
        this.out = value;
    }

}
