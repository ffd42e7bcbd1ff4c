/*
 * Wraps the bytes returned by a DownloadFileContent call in a single required fileContent element
 * held as a DataHandler.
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
 * Response wrapper of the DownloadFileContent operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fileContent"
})
@XmlRootElement(name = "DownloadFileContentResponse")
public class DownloadFileContentResponse {

    // Declaring the MIME type application/octet-stream lets JAXB treat the DataHandler as binary
    // content, which JAX-WS may send as an MTOM attachment rather than inline base64 when MTOM is
    // enabled.
    @XmlElement(required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler fileContent;

    public DataHandler getFileContent() {
        return fileContent;
    }

    public void setFileContent(DataHandler value) {
        this.fileContent = value;
    }

}
