/*
 * Carries the ExecutionHierarchy result of GetJobExecutionHierarchy as one element named result.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetJobExecutionHierarchy operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "GetJobExecutionHierarchyResponse")
public class GetJobExecutionHierarchyResponse {

    // Without an XmlElement annotation the element is optional in the schema, so getResult() can
    // return null.
    protected ExecutionHierarchy result;

    public ExecutionHierarchy getResult() {
        return result;
    }

    public void setResult(ExecutionHierarchy value) {
        this.result = value;
    }

}
