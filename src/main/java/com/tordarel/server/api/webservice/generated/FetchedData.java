/*
 * Holds one batch of records read from a data view, returned as the out of FetchDataViewResponse:
 * an end flag, a count and the records as binary content.
 */
package com.tordarel.server.api.webservice.generated;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

/**
 * One batch of data view records, serialized in the records attachment.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FetchedData", propOrder = {
    "noMoreData",
    "recordCount",
    "records"
})
public class FetchedData {

    // noMoreData and recordCount are primitives, so missing elements read as false and 0.
    protected boolean noMoreData;
    protected int recordCount;
    // The records travel as octet-stream content through a DataHandler, which callers read as a
    // stream. Their byte layout is not defined in this class.
    @XmlElement(required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler records;

    public boolean isNoMoreData() {
        return noMoreData;
    }

    public void setNoMoreData(boolean value) {
        this.noMoreData = value;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int value) {
        this.recordCount = value;
    }

    public DataHandler getRecords() {
        return records;
    }

    public void setRecords(DataHandler value) {
        this.records = value;
    }

}
