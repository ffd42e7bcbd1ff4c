/*
 * Describes one sandbox file or folder with its name, path, folder flag, size and modification
 * value. Each is bound directly as an element in propOrder order.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Name, sandbox-relative path, kind, size and modification time of a sandbox file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileInfo", propOrder = {
    "name",
    "path",
    "isFolder",
    "size",
    "lastModified"
})
public class FileInfo {

    @XmlElement(required = true)
    protected String name;
    // name and path are required in the schema; the other three are primitives that read as false
    // or 0 when absent.
    @XmlElement(required = true)
    protected String path;
    protected boolean isFolder;
    protected long size;
    protected long lastModified;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    // The element is named isFolder, which is why the getter reads isIsFolder.
    public boolean isIsFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean value) {
        this.isFolder = value;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long value) {
        this.size = value;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long value) {
        this.lastModified = value;
    }

}
