/*
 * Wraps the single FetchedData batch returned by FetchDataView in the out element.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the FetchDataView operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "FetchDataViewResponse")
public class FetchDataViewResponse {

    // Marked required, so the schema expects a batch in every reply. The field itself can still be
    // null in Java.
    @XmlElement(required = true)
    protected FetchedData out;

    public FetchedData getOut() {
        return out;
    }

    public void setOut(FetchedData value) {
        this.out = value;
    }

}
