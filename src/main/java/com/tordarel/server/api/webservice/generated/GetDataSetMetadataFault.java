/*
 * Fault detail for the GetDataSetMetadata operation, holding one required message string. The
 * element carries the same name as the root element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getDataSetMetadataFault"
})
@XmlRootElement(name = "GetDataSetMetadataFault")
public class GetDataSetMetadataFault {

    // The name is overridden so the element matches the root name rather than the Java field name.
    @XmlElement(name = "GetDataSetMetadataFault", required = true)
    protected String getDataSetMetadataFault;

    public String getGetDataSetMetadataFault() {
        return getDataSetMetadataFault;
    }

    public void setGetDataSetMetadataFault(String value) {
        this.getDataSetMetadataFault = value;
    }

}
