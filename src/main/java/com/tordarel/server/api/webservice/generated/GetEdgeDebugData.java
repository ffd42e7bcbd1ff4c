/*
 * Request body for GetEdgeDebugData. It names a sandbox, a graph path, a writer run and a reader
 * run, an edge, a record window given by start and count, a filter expression and an optional
 * field selection. propOrder fixes the order of the ten elements in the XML, so reordering fields
 * or entries changes the wire format.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetEdgeDebugData operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "graphPath",
    "writerRunId",
    "readerRunId",
    "edgeID",
    "startRecord",
    "recordCount",
    "filterExpression",
    "fieldSelection"
})
@XmlRootElement(name = "GetEdgeDebugData")
public class GetEdgeDebugData {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String graphPath;
    // The writer and reader run IDs are primitive longs. Each is sent as 0 when never set, which
    // cannot be told apart from a real run ID of zero.
    protected long writerRunId;
    protected long readerRunId;
    @XmlElement(required = true)
    protected String edgeID;
    // The start and count are plain ints passed through as given. This class neither checks their
    // range nor guards against their sum overflowing; for example, start 100 with count 50 is sent
    // as exactly those two numbers.
    protected int startRecord;
    protected int recordCount;
    // Required even though fieldSelection is optional. The expression text is not parsed or
    // checked here, and stays null until set.
    @XmlElement(required = true)
    protected String filterExpression;
    // Optional repeated element that stays null until getFieldSelection is first called.
    protected List<String> fieldSelection;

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

    public long getWriterRunId() {
        return writerRunId;
    }

    public void setWriterRunId(long value) {
        this.writerRunId = value;
    }

    public long getReaderRunId() {
        return readerRunId;
    }

    public void setReaderRunId(long value) {
        this.readerRunId = value;
    }

    public String getEdgeID() {
        return edgeID;
    }

    public void setEdgeID(String value) {
        this.edgeID = value;
    }

    public int getStartRecord() {
        return startRecord;
    }

    public void setStartRecord(int value) {
        this.startRecord = value;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int value) {
        this.recordCount = value;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String value) {
        this.filterExpression = value;
    }

    // Returns the live list, creating it empty on first use. An empty list writes no
    // fieldSelection elements at all.
    public List<String> getFieldSelection() {
        if (fieldSelection == null) {
            fieldSelection = new ArrayList<String>();
        }
        return this.fieldSelection;
    }

}
