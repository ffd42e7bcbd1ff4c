/*
 * Holds the error text sent as the SOAP fault detail of a DownloadFileContent call, and is the
 * faultInfo carried by DownloadFileContentFaultMsg. Both the root element and its one text child
 * are named DownloadFileContent_fault.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element DownloadFileContent_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "downloadFileContentFault"
})
@XmlRootElement(name = "DownloadFileContent_fault")
public class DownloadFileContentFault {

    @XmlElement(name = "DownloadFileContent_fault", required = true)
    protected String downloadFileContentFault;

    public String getDownloadFileContentFault() {
        return downloadFileContentFault;
    }

    public void setDownloadFileContentFault(String value) {
        this.downloadFileContentFault = value;
    }

}
