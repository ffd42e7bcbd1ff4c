/*
 * Wraps the connectionHandle string returned by OpenJdbcConnection as the single required child of
 * the reply's root element.
 */
package com.tordarel.server.api.wsjdbc.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response wrapper of the OpenJdbcConnection operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "connectionHandle"
})
@XmlRootElement(name = "OpenJdbcConnectionResponse")
public class OpenJdbcConnectionResponse {

    // Marked required in the schema. JAXB binds this field directly through FIELD access rather
    // than through the accessors.
    @XmlElement(required = true)
    protected String connectionHandle;

    public String getConnectionHandle() {
        return connectionHandle;
    }

    public void setConnectionHandle(String value) {
        this.connectionHandle = value;
    }

}
