/*
 * Returns the execution log encoding from GetExecutionLogEncoding as a single string, and that
 * request carries no fields.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetExecutionLogEncoding operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "encoding"
})
@XmlRootElement(name = "GetExecutionLogEncodingResponse")
public class GetExecutionLogEncodingResponse {

    // Required in the schema, but holds null until set or when the element is absent. The name is
    // read as given, with no check here.
    @XmlElement(required = true)
    protected String encoding;

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String value) {
        this.encoding = value;
    }

}
