/*
 * Request body for the GetCheckConfigResult operation. It names a graph by sandbox code and path,
 * together with a session token. The optional graphFileContent element lets the caller send the
 * graph text inline.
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
    "sandboxCode",
    "graphPath",
    "graphFileContent"
})
@XmlRootElement(name = "GetCheckConfigResult")
public class GetCheckConfigResult {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    // Required even when graphFileContent is supplied; the schema does not make either one replace
    // the other.
    @XmlElement(required = true)
    protected String graphPath;
    // The only field without required=true; leaving it null omits the element from the XML.
    protected String graphFileContent;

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

    public String getGraphFileContent() {
        return graphFileContent;
    }

    public void setGraphFileContent(String value) {
        this.graphFileContent = value;
    }

}
