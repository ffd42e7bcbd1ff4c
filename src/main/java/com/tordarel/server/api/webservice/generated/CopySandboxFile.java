/*
 * Request body for the CopySandboxFile operation. It carries a session token plus a sandbox code
 * and file path for both the source and the target. Elements are written in propOrder sequence, so
 * source fields always come before target fields. All five elements are marked required in the
 * schema, but the setters store whatever they are given, including null.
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
    "sourceSandboxCode",
    "sourceFilePath",
    "targetSandboxCode",
    "targetFilePath"
})
@XmlRootElement(name = "CopySandboxFile")
public class CopySandboxFile {

    // Required in the schema; the value is passed through as given, with no check in this class.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sourceSandboxCode;
    // Paths are plain strings, sent without normalisation or validation.
    @XmlElement(required = true)
    protected String sourceFilePath;
    // The target is named independently of the source, so the two sandbox codes may be the same or
    // different.
    @XmlElement(required = true)
    protected String targetSandboxCode;
    @XmlElement(required = true)
    protected String targetFilePath;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSourceSandboxCode() {
        return sourceSandboxCode;
    }

    public void setSourceSandboxCode(String value) {
        this.sourceSandboxCode = value;
    }

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public void setSourceFilePath(String value) {
        this.sourceFilePath = value;
    }

    public String getTargetSandboxCode() {
        return targetSandboxCode;
    }

    public void setTargetSandboxCode(String value) {
        this.targetSandboxCode = value;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String value) {
        this.targetFilePath = value;
    }

}
