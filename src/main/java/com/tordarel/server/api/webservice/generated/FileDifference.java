package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A file that differs between the client and the server index; a missing side means the file is absent there.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileDifference", propOrder = {
    "clientFile",
    "serverFile"
})
public class FileDifference {

    // Either side may be null, and this class does not stop both from being null at once.
    protected FileInfo clientFile;
    protected FileInfo serverFile;

    public FileInfo getClientFile() {
        return clientFile;
    }

    public void setClientFile(FileInfo value) {
        this.clientFile = value;
    }

    public FileInfo getServerFile() {
        return serverFile;
    }

    public void setServerFile(FileInfo value) {
        this.serverFile = value;
    }

}
