/*
 * Wraps the sandbox-rename fault's error text in a single JAXB-bound string, which callers reach
 * through faultInfo on the matching exception.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element RenameSandboxFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "renameSandboxFileFault"
})
@XmlRootElement(name = "RenameSandboxFile_fault")
public class RenameSandboxFileFault {

    // The child shares the root's name, so the detail holds a RenameSandboxFile_fault element
    // inside another element of that name, and the inner one carries the text.
    @XmlElement(name = "RenameSandboxFile_fault", required = true)
    protected String renameSandboxFileFault;

    public String getRenameSandboxFileFault() {
        return renameSandboxFileFault;
    }

    public void setRenameSandboxFileFault(String value) {
        this.renameSandboxFileFault = value;
    }

}
