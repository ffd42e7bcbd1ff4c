/*
 * Carries the RestJobUrlInfo result of GetRestJobUrlInfo as one out element bound to the field.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the GetRestJobUrlInfo operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "GetRestJobUrlInfoResponse")
public class GetRestJobUrlInfoResponse {

    // With no XmlElement annotation the element is optional, so getOut() may return null.
    protected RestJobUrlInfo out;

    public RestJobUrlInfo getOut() {
        return out;
    }

    public void setOut(RestJobUrlInfo value) {
        this.out = value;
    }

}
