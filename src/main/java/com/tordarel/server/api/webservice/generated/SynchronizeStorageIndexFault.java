/*
 * Holds the error text of a SynchronizeStorageIndexFault. SynchronizeStorageIndexFault_Exception
 * keeps an instance as its faultInfo, and that instance becomes the SOAP fault detail.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element SynchronizeStorageIndexFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "synchronizeStorageIndexFault"
})
@XmlRootElement(name = "SynchronizeStorageIndexFault")
public class SynchronizeStorageIndexFault {

    // The XML name is fixed by the annotation, not by the camel-case field name. With the root
    // element named the same, the text ends up in a SynchronizeStorageIndexFault element nested
    // inside another of that name.
    @XmlElement(name = "SynchronizeStorageIndexFault", required = true)
    protected String synchronizeStorageIndexFault;

    public String getSynchronizeStorageIndexFault() {
        return synchronizeStorageIndexFault;
    }

    public void setSynchronizeStorageIndexFault(String value) {
        this.synchronizeStorageIndexFault = value;
    }

}
