/*
 * Response body for the GetDataSetMetadata operation, returning the metadata as a single required
 * string.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "metadata"
})
@XmlRootElement(name = "GetDataSetMetadataResponse")
public class GetDataSetMetadataResponse {

    // Required in the schema, yet it stays null if the response is built in Java and never set.
    @XmlElement(required = true)
    protected String metadata;

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String value) {
        this.metadata = value;
    }

}
