/*
 * Carries the single long result of the ExecuteGraph operation in the out element, under the root
 * element ExecuteGraphResponse.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the ExecuteGraph operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "out"
})
@XmlRootElement(name = "ExecuteGraphResponse")
public class ExecuteGraphResponse {

    // JAXB binds this field directly. Being a primitive, an absent out element reads as 0, not
    // null.
    @XmlElement(required = true)
    protected long out;

    public long getOut() {
        return out;
    }

    public void setOut(long value) {
        this.out = value;
    }

}
