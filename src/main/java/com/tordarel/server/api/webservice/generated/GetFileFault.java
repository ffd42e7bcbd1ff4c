/*
 * Holds the error text of a failed GetFile call. GetFileFaultMsg carries it as faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetFile_fault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFileFault"
})
@XmlRootElement(name = "GetFile_fault")
public class GetFileFault {

    // The explicit name GetFile_fault differs from the field name. The value is null when the
    // element is absent.
    @XmlElement(name = "GetFile_fault", required = true)
    protected String getFileFault;

    public String getGetFileFault() {
        return getFileFault;
    }

    public void setGetFileFault(String value) {
        this.getFileFault = value;
    }

}
