/*
 * Returns the GetPropagateMetadataOperationResult result as binary content in one out element,
 * wrapped in a DataHandler rather than a byte array.
 */
package com.tordarel.server.api.webservice.generated;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetPropagateMetadataOperationResult operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetPropagateMetadataOperationResultResponse")
public class GetPropagateMetadataOperationResultResponse {

    // The octet-stream MIME type lets JAXB treat the content as binary: inline base64, or an MTOM
    // attachment when MTOM is enabled. If the element is absent, out is null.
    @XmlElement(required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler out;

    public DataHandler getOut() {
        return out;
    }

    public void setOut(DataHandler value) {
        this.out = value;
    }

}
