/*
 * Binds the ListFilesResponse root element as a repeated files element of FileInfo entries; there
 * is no setter.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the ListFiles operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "files"
})
@XmlRootElement(name = "ListFilesResponse")
public class ListFilesResponse {

    protected List<FileInfo> files;

    // Creates the list on first call and returns the live list, so callers fill it by adding to
    // what this returns.
    public List<FileInfo> getFiles() {
        if (files == null) {
            files = new ArrayList<FileInfo>();
        }
        return this.files;
    }

}
