/*
 * Returns the FileInfo that GetFile produces, under the GetFileResponse root.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetFile operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "file"
})
@XmlRootElement(name = "GetFileResponse")
public class GetFileResponse {

    // Unlike most outputs, this element has no required marker, so it is optional and getFile may
    // return null.
    protected FileInfo file;

    public FileInfo getFile() {
        return file;
    }

    public void setFile(FileInfo value) {
        this.file = value;
    }

}
