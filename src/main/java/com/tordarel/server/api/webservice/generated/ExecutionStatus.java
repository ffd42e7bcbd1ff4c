/*
 * Holds the state of one run as plain bound fields, written in the fixed propOrder sequence, and
 * ExecutionHierarchy adds child runs on top of it. JAXB reads and writes the fields directly, so
 * the getters and setters only serve Java code and check nothing.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Status of one job execution (run).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExecutionStatus", propOrder = {
    "runId",
    "rootRunId",
    "graphId",
    "revision",
    "executionLabel",
    "sandboxId",
    "nodeId",
    "jobType",
    "executionType",
    "workerId",
    "submitTime",
    "startTime",
    "stopTime",
    "status",
    "errMessage",
    "errStackTrace",
    "errNodeId",
    "errNodeType",
    "clusterRun"
})
@XmlSeeAlso({
    // Registers the subclass with any JAXB context built from this class. A hierarchy object
    // placed where a status is declared can then still be written and read, marked with its own
    // type.
    ExecutionHierarchy.class
})
public class ExecutionStatus {

    // Primitive: a missing runId element reads as 0, so 0 cannot be told apart from an absent
    // value.
    protected long runId;
    // Unlike runId this is a boxed Long, so null can stand for no root run id having been sent.
    protected Long rootRunId;
    // required = true marks the element as mandatory in the schema only. Nothing here stops a null
    // graphId from being set in Java.
    @XmlElement(required = true)
    protected String graphId;
    protected String revision;
    protected String executionLabel;
    @XmlElement(required = true)
    protected String sandboxId;
    protected String nodeId;
    // The enum is exchanged as its constant name in a string-typed element, for example MASTER. An
    // unknown name cannot map to a constant.
    @XmlSchemaType(name = "string")
    protected JobType jobType;
    @XmlSchemaType(name = "string")
    protected ExecutionType executionType;
    protected String workerId;
    // The three timestamps use xsd:dateTime through XMLGregorianCalendar. Any of them is null when
    // its element is absent.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar submitTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar stopTime;
    // Status is free text rather than an enum, so no set of allowed values is enforced here.
    @XmlElement(required = true)
    protected String status;
    // The four err fields are optional and hold details of a failure. Each is null when its
    // element is not sent.
    protected String errMessage;
    protected String errStackTrace;
    protected String errNodeId;
    protected String errNodeType;
    // Defaults to false when the clusterRun element is missing.
    protected boolean clusterRun;

    public long getRunId() {
        return runId;
    }

    public void setRunId(long value) {
        this.runId = value;
    }

    public Long getRootRunId() {
        return rootRunId;
    }

    public void setRootRunId(Long value) {
        this.rootRunId = value;
    }

    public String getGraphId() {
        return graphId;
    }

    public void setGraphId(String value) {
        this.graphId = value;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String value) {
        this.revision = value;
    }

    public String getExecutionLabel() {
        return executionLabel;
    }

    public void setExecutionLabel(String value) {
        this.executionLabel = value;
    }

    public String getSandboxId() {
        return sandboxId;
    }

    public void setSandboxId(String value) {
        this.sandboxId = value;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String value) {
        this.nodeId = value;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType value) {
        this.jobType = value;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(ExecutionType value) {
        this.executionType = value;
    }

    public String getWorkerId() {
        return workerId;
    }

    public void setWorkerId(String value) {
        this.workerId = value;
    }

    public XMLGregorianCalendar getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(XMLGregorianCalendar value) {
        this.submitTime = value;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(XMLGregorianCalendar value) {
        this.startTime = value;
    }

    public XMLGregorianCalendar getStopTime() {
        return stopTime;
    }

    public void setStopTime(XMLGregorianCalendar value) {
        this.stopTime = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public String getErrMessage() {
        return errMessage;
    }

    public void setErrMessage(String value) {
        this.errMessage = value;
    }

    public String getErrStackTrace() {
        return errStackTrace;
    }

    public void setErrStackTrace(String value) {
        this.errStackTrace = value;
    }

    public String getErrNodeId() {
        return errNodeId;
    }

    public void setErrNodeId(String value) {
        this.errNodeId = value;
    }

    public String getErrNodeType() {
        return errNodeType;
    }

    public void setErrNodeType(String value) {
        this.errNodeType = value;
    }

    public boolean isClusterRun() {
        return clusterRun;
    }

    public void setClusterRun(boolean value) {
        this.clusterRun = value;
    }

}
