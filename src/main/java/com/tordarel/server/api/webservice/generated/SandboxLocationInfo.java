/*
 * Links a location code and its sandbox's code to a node id and root path. JAXB binds each one as
 * a field in propOrder.
 */
package com.tordarel.server.api.webservice.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root path of a sandbox on one cluster node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SandboxLocationInfo", propOrder = {
    "code",
    "sandboxCode",
    "nodeId",
    "rootPath"
})
public class SandboxLocationInfo {

    // code and sandboxCode carry no required flag and may arrive null, so code that reads them
    // must allow for null.
    protected String code;
    protected String sandboxCode;
    // nodeId and rootPath are the only elements marked required here, but JAXB still leaves them
    // null if they are absent and validation is off.
    @XmlElement(required = true)
    protected String nodeId;
    @XmlElement(required = true)
    protected String rootPath;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getSandboxCode() {
        return sandboxCode;
    }

    public void setSandboxCode(String value) {
        this.sandboxCode = value;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String value) {
        this.nodeId = value;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String value) {
        this.rootPath = value;
    }

}
