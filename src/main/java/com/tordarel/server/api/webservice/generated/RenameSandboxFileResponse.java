/*
 * Response body holding a list of FileInfo entries. The list is created on first access and
 * exposed only as a live list.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the RenameSandboxFile operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "RenameSandboxFileResponse")
public class RenameSandboxFileResponse {

    protected List<FileInfo> out;

    // There is no setter, so callers add entries to the returned list itself. The result is empty,
    // never null, when no out elements arrived.
    public List<FileInfo> getOut() {
        if (out == null) {
            out = new ArrayList<FileInfo>();
        }
        return this.out;
    }

}
