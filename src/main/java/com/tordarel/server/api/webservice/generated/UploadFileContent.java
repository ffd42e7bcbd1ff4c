/*
 * Carries an UploadFileContent request: where the content goes (session, sandbox, file path), two
 * optional settings and the binary content. Fields are marshalled in propOrder order, and the
 * reply, UploadFileContentResponse, returns one string.
 */
package com.tordarel.server.api.webservice.generated;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the UploadFileContent operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "filePath",
    "append",
    "lastModified",
    "content"
})
@XmlRootElement(name = "UploadFileContent")
public class UploadFileContent {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String filePath;
    // append and lastModified use wrapper types and are not required, so each is null when its
    // element is absent.
    protected Boolean append;
    protected Long lastModified;
    // The XmlMimeType annotation binds the DataHandler as binary data of this MIME type. It can
    // travel as base64 text in the element or, if the SOAP stack uses MTOM, as an attachment.
    @XmlElement(required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler content;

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

    // Returns the wrapper Boolean, which is null when append was not sent. Writing if (isAppend())
    // then throws a NullPointerException on unboxing, so test for null first.
    public Boolean isAppend() {
        return append;
    }

    public void setAppend(Boolean value) {
        this.append = value;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long value) {
        this.lastModified = value;
    }

    public DataHandler getContent() {
        return content;
    }

    public void setContent(DataHandler value) {
        this.content = value;
    }

}
