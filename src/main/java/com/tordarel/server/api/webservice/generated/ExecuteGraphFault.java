/*
 * Fault detail for the ExecuteGraph operation, bound to the root element ExecuteGraph_fault. It
 * pairs a required message text with four optional fields that describe why a run was refused or
 * failed. Those optional fields use boxed types, so each is null when its element is absent.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "executeGraphFault",
    "blockingRunId",
    "executePermissionNotSet",
    "allNodesSuspended",
    "failedRunId"
})
@XmlRootElement(name = "ExecuteGraph_fault")
public class ExecuteGraphFault {

    // The XML element name is overridden to ExecuteGraph_fault, so it matches the root element
    // while the Java field keeps a camel-case name.
    @XmlElement(name = "ExecuteGraph_fault", required = true)
    protected String executeGraphFault;
    // Being a boxed Long, this is null when absent; unboxing without a null check throws
    // NullPointerException.
    protected Long blockingRunId;
    // Boxed Boolean with three states; null means the element was not sent, which is not the same
    // as false.
    protected Boolean executePermissionNotSet;
    protected Boolean allNodesSuspended;
    // Kept separate from blockingRunId, so a fault may carry either id, both, or neither.
    protected Long failedRunId;

    public String getExecuteGraphFault() {
        return executeGraphFault;
    }

    public void setExecuteGraphFault(String value) {
        this.executeGraphFault = value;
    }

    public Long getBlockingRunId() {
        return blockingRunId;
    }

    public void setBlockingRunId(Long value) {
        this.blockingRunId = value;
    }

    public Boolean isExecutePermissionNotSet() {
        return executePermissionNotSet;
    }

    public void setExecutePermissionNotSet(Boolean value) {
        this.executePermissionNotSet = value;
    }

    public Boolean isAllNodesSuspended() {
        return allNodesSuspended;
    }

    public void setAllNodesSuspended(Boolean value) {
        this.allNodesSuspended = value;
    }

    public Long getFailedRunId() {
        return failedRunId;
    }

    public void setFailedRunId(Long value) {
        this.failedRunId = value;
    }

}
