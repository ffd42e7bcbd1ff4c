/*
 * Request body for the GetGraphExecutionLog operation. It picks a run by numeric id and gives an
 * offset into its log, along with a session token.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "runID",
    "offset"
})
@XmlRootElement(name = "GetGraphExecutionLog")
public class GetGraphExecutionLog {

    @XmlElement(required = true)
    protected String sessionToken;
    protected long runID;
    // Primitive long, so it defaults to 0 and is always sent when the caller does not set it.
    protected long offset;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public long getRunID() {
        return runID;
    }

    public void setRunID(long value) {
        this.runID = value;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long value) {
        this.offset = value;
    }

}
