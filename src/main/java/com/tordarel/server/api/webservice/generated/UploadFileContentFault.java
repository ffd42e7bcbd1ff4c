/*
 * Holds the error text of an UploadFileContent_fault, which UploadFileContentFaultMsg carries as
 * its faultInfo for the SOAP fault detail.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element UploadFileContent_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uploadFileContentFault"
})
@XmlRootElement(name = "UploadFileContent_fault")
public class UploadFileContentFault {

    // The explicit name overrides the field name. With the root element also named
    // UploadFileContent_fault, the text sits in an inner element of the same name.
    @XmlElement(name = "UploadFileContent_fault", required = true)
    protected String uploadFileContentFault;

    public String getUploadFileContentFault() {
        return uploadFileContentFault;
    }

    public void setUploadFileContentFault(String value) {
        this.uploadFileContentFault = value;
    }

}
