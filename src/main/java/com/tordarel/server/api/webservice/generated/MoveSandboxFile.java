/*
 * Binds the MoveSandboxFile request: a session token, then the source sandbox code and path, then
 * the target sandbox code and path, each declared required in the generated schema. The wire order
 * follows propOrder, so reordering the fields in Java does not change the XML, but editing
 * propOrder does.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the MoveSandboxFile operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sourceSandboxCode",
    "sourcePath",
    "targetSandboxCode",
    "targetPath"
})
@XmlRootElement(name = "MoveSandboxFile")
public class MoveSandboxFile {

    @XmlElement(required = true)
    protected String sessionToken;
    // Source and target are each a pair of sandbox code and path; the two pairs are independent
    // fields, so nothing here checks that they differ or that either exists.
    @XmlElement(required = true)
    protected String sourceSandboxCode;
    @XmlElement(required = true)
    protected String sourcePath;
    @XmlElement(required = true)
    protected String targetSandboxCode;
    @XmlElement(required = true)
    protected String targetPath;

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

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String value) {
        this.sourcePath = value;
    }

    public String getTargetSandboxCode() {
        return targetSandboxCode;
    }

    public void setTargetSandboxCode(String value) {
        this.targetSandboxCode = value;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String value) {
        this.targetPath = value;
    }

}
