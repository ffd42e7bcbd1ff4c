/*
 * Carries the error text sent as SOAP fault detail when creating a folder fails;
 * CreateFolderFaultMsg holds it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element CreateFolder_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createFolderFault"
})
@XmlRootElement(name = "CreateFolder_fault")
public class CreateFolderFault {

    // The root and its child are both named CreateFolder_fault, so the text is nested one level
    // inside an element of the same name.
    @XmlElement(name = "CreateFolder_fault", required = true)
    protected String createFolderFault;

    public String getCreateFolderFault() {
        return createFolderFault;
    }

    public void setCreateFolderFault(String value) {
        this.createFolderFault = value;
    }

}
