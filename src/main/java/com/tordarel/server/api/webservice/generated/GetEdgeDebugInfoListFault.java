/*
 * Holds the error text of a failed GetEdgeDebugInfoList call. GetEdgeDebugInfoListFault_Exception
 * carries it in faultInfo.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail whose single element GetEdgeDebugInfoListFault holds the error text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getEdgeDebugInfoListFault"
})
@XmlRootElement(name = "GetEdgeDebugInfoListFault")
public class GetEdgeDebugInfoListFault {

    // Element and root share the name GetEdgeDebugInfoListFault, set explicitly because it differs
    // from the field name. The text is null when absent.
    @XmlElement(name = "GetEdgeDebugInfoListFault", required = true)
    protected String getEdgeDebugInfoListFault;

    public String getGetEdgeDebugInfoListFault() {
        return getEdgeDebugInfoListFault;
    }

    public void setGetEdgeDebugInfoListFault(String value) {
        this.getEdgeDebugInfoListFault = value;
    }

}
