/*
 * Request body for GetEdgeDebugInfoList: a session token, sandbox code, graph path, run ID and
 * edge ID, written in the order propOrder lists. The four string elements are required in the
 * schema. The run ID is a primitive with no required marker, since it always has a value.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetEdgeDebugInfoList operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "graphPath",
    "runId",
    "edgeId"
})
@XmlRootElement(name = "GetEdgeDebugInfoList")
public class GetEdgeDebugInfoList {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String graphPath;
    // A primitive long that defaults to 0 when never set. A zero run ID goes out as a real value,
    // because a primitive cannot be absent.
    protected long runId;
    // Required in the schema like the other strings, yet null until setEdgeId is called.
    @XmlElement(required = true)
    protected String edgeId;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public void setGraphPath(String value) {
        this.graphPath = value;
    }

    public long getRunId() {
        return runId;
    }

    public void setRunId(long value) {
        this.runId = value;
    }

    public String getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(String value) {
        this.edgeId = value;
    }

}
