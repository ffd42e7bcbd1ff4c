/*
 * Holds the GetPropagateMetadataOperationResult arguments in propOrder order: sessionToken,
 * graphPath, handle, then timeout. Of these four, only timeout is nullable as an optional boxed
 * number.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the GetPropagateMetadataOperationResult operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "graphPath",
    "handle",
    "timeout"
})
@XmlRootElement(name = "GetPropagateMetadataOperationResult")
public class GetPropagateMetadataOperationResult {

    @XmlElement(required = true)
    protected String sessionToken;
    // The required flag marks graphPath mandatory in the schema only; a missing element leaves
    // null.
    @XmlElement(required = true)
    protected String graphPath;
    // Primitive long, so a missing handle element unmarshals as 0 and cannot be told apart from an
    // explicit 0.
    protected long handle;
    // Boxed Long with no XmlElement annotation, so the element is optional. It stays null when
    // absent, and unboxing getTimeout() then throws NullPointerException.
    protected Long timeout;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public void setGraphPath(String value) {
        this.graphPath = value;
    }

    public long getHandle() {
        return handle;
    }

    public void setHandle(long value) {
        this.handle = value;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long value) {
        this.timeout = value;
    }

}
