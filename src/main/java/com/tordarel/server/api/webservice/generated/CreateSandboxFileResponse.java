/*
 * Wraps the FileInfo result of a CreateSandboxFile call in the single out element of
 * CreateSandboxFileResponse.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the CreateSandboxFile operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "CreateSandboxFileResponse")
public class CreateSandboxFileResponse {

    // out is not marked required, so a response without it unmarshals with out left null.
    protected FileInfo out;

    public FileInfo getOut() {
        return out;
    }

    public void setOut(FileInfo value) {
        this.out = value;
    }

}
