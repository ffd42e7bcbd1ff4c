/*
 * Request body for GetEdgeDebugMetadata: a session token and one whole EdgeDebugInfo value, which
 * is the same type GetEdgeDebugInfoListResponse returns in its items.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetEdgeDebugMetadata operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "edgeDebugInfo"
})
@XmlRootElement(name = "GetEdgeDebugMetadata")
public class GetEdgeDebugMetadata {

    @XmlElement(required = true)
    protected String sessionToken;
    // Required in the schema, yet this field holds whatever reference setEdgeDebugInfo receives,
    // and it is null if never set.
    @XmlElement(required = true)
    protected EdgeDebugInfo edgeDebugInfo;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public EdgeDebugInfo getEdgeDebugInfo() {
        return edgeDebugInfo;
    }

    public void setEdgeDebugInfo(EdgeDebugInfo value) {
        this.edgeDebugInfo = value;
    }

}
