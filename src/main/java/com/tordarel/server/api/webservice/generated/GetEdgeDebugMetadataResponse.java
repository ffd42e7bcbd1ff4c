/*
 * Wraps the metadata returned by GetEdgeDebugMetadata as a single string.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetEdgeDebugMetadata operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "metadata"
})
@XmlRootElement(name = "GetEdgeDebugMetadataResponse")
public class GetEdgeDebugMetadataResponse {

    // The text is carried as an opaque string and not parsed here. It is required in the schema
    // but can still be null.
    @XmlElement(required = true)
    protected String metadata;

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String value) {
        this.metadata = value;
    }

}
