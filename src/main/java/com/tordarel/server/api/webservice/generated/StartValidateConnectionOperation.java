/*
 * Carries the four inputs of a StartValidateConnectionOperation request: session token, sandbox
 * code, graph path and a WSProperties set. JAXB maps it to a StartValidateConnectionOperation
 * element whose children follow the propOrder sequence, and the reply comes back as a
 * StartValidateConnectionOperationResponse holding one long.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the StartValidateConnectionOperation operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "sandboxCode",
    "graphPath",
    "properties"
})
@XmlRootElement(name = "StartValidateConnectionOperation")
public class StartValidateConnectionOperation {

    // With FIELD access, JAXB reads and writes these fields directly rather than through the
    // accessors. required = true marks each element as mandatory in the mapped schema, but the
    // setters below still accept null.
    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String sandboxCode;
    @XmlElement(required = true)
    protected String graphPath;
    // Nests a WSProperties element whose list holds the WSProperty key/value entries.
    @XmlElement(required = true)
    protected WSProperties properties;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getGraphPath() {
        return graphPath;
    }

    public void setGraphPath(String value) {
        this.graphPath = value;
    }

    public WSProperties getProperties() {
        return properties;
    }

    public void setProperties(WSProperties value) {
        this.properties = value;
    }

}
