/*
 * Binds the named XML type EdgeDebugInfo, which pairs an edge id with the run ids and node ids on
 * its writer and reader sides plus an availability flag. It has no root element, so it travels
 * only inside other messages or a JAXBElement. Fields are bound directly, in propOrder order.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the debug data recorded on one edge: the runs and nodes of its writer and reader.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EdgeDebugInfo", propOrder = {
    "edgeId",
    "writerRunId",
    "readerRunId",
    "writerNodeId",
    "readerNodeId",
    "available"
})
public class EdgeDebugInfo {

    // edgeId is the only field marked required.
    @XmlElement(required = true)
    protected String edgeId;
    // Primitive long fields can't be null: if the element is missing, unmarshalling leaves 0,
    // which can't be told apart from a real id of 0.
    protected long writerRunId;
    protected long readerRunId;
    // Node ids are Strings, so unlike the run ids they read back as null when absent.
    protected String writerNodeId;
    protected String readerNodeId;
    // A primitive boolean, so a missing element reads back as false.
    protected boolean available;

    public String getEdgeId() {
        return edgeId;
    }

    public void setEdgeId(String value) {
        this.edgeId = value;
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

    public String getWriterNodeId() {
        return writerNodeId;
    }

    public void setWriterNodeId(String value) {
        this.writerNodeId = value;
    }

    public String getReaderNodeId() {
        return readerNodeId;
    }

    public void setReaderNodeId(String value) {
        this.readerNodeId = value;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean value) {
        this.available = value;
    }

}
