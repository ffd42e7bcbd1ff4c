/*
 * Request body for the DownloadFileContent operation, with the same three required elements as the
 * CreateFile request: session token, sandbox code and file path. It is bound to its own root
 * element name.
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
    "filePath"
})
@XmlRootElement(name = "DownloadFileContent")
public class DownloadFileContent {

    // The setters do no validation, so the caller must fill all three fields before the request is
    // sent.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String filePath;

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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String value) {
        this.filePath = value;
    }

}
