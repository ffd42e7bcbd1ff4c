/*
 * Request body for the GetDataSetMetadata operation. It identifies a data set by code and carries
 * a session token and a flag for write access.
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
    "dataSetCode",
    "forWriting"
})
@XmlRootElement(name = "GetDataSetMetadata")
public class GetDataSetMetadata {

    @XmlElement(required = true)
    protected String sessionToken;
    // Required in the schema and stored unchecked.
    @XmlElement(required = true)
    protected String dataSetCode;
    // Primitive boolean, so the element is always sent and defaults to false when not set.
    protected boolean forWriting;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getDataSetCode() {
        return dataSetCode;
    }

    public void setDataSetCode(String value) {
        this.dataSetCode = value;
    }

    public boolean isForWriting() {
        return forWriting;
    }

    public void setForWriting(boolean value) {
        this.forWriting = value;
    }

}
