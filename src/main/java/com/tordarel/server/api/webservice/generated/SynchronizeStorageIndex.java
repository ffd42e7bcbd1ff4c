/*
 * Carries a SynchronizeStorageIndex request: session token, sandbox code, a FileFilter and any
 * number of FileInfo entries, marshalled in propOrder order. The matching
 * SynchronizeStorageIndexResponse returns a list of FileDifference.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the SynchronizeStorageIndex operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "filter",
    "files"
})
@XmlRootElement(name = "SynchronizeStorageIndex")
public class SynchronizeStorageIndex {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected FileFilter filter;
    // Not marked required, so the request may carry no files at all. Each FileInfo becomes one
    // repeated files element.
    protected List<FileInfo> files;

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

    public FileFilter getFilter() {
        return filter;
    }

    public void setFilter(FileFilter value) {
        this.filter = value;
    }

    // There is no setter. The first call creates an empty ArrayList and every call returns that
    // same live list, so callers add entries through getFiles().add(...) and never receive null.
    public List<FileInfo> getFiles() {
        if (files == null) {
            files = new ArrayList<FileInfo>();
        }
        return this.files;
    }

}
