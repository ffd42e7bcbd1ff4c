/*
 * Holds the GetJobExecutionHierarchy arguments in propOrder order, sessionToken then rootRunId.
 * JAXB reads and writes the fields directly, bypassing the accessors.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetJobExecutionHierarchy operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "rootRunId"
})
@XmlRootElement(name = "GetJobExecutionHierarchy")
public class GetJobExecutionHierarchy {

    // The required flag marks the element as mandatory in the schema; at runtime a missing element
    // just leaves null.
    @XmlElement(required = true)
    protected String sessionToken;
    // Primitive long, so an omitted rootRunId element unmarshals as 0, not null.
    protected long rootRunId;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public long getRootRunId() {
        return rootRunId;
    }

    public void setRootRunId(long value) {
        this.rootRunId = value;
    }

}
