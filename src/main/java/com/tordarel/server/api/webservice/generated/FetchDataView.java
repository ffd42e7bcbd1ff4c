/*
 * Request for the next batch of records from a data view named by a handle, sent with a session
 * token. The reply is a FetchDataViewResponse holding FetchedData.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the FetchDataView operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "handle",
    "recordCount",
    "timeout"
})
@XmlRootElement(name = "FetchDataView")
public class FetchDataView {

    @XmlElement(required = true)
    protected String sessionToken;
    // The handle is an opaque string and no format is checked here; it is required in the schema
    // along with the token.
    @XmlElement(required = true)
    protected String handle;
    // recordCount and timeout are primitives without a required flag, so an absent element arrives
    // as 0.
    protected int recordCount;
    protected long timeout;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String value) {
        this.handle = value;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int value) {
        this.recordCount = value;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long value) {
        this.timeout = value;
    }

}
