/*
 * Request body for creating a sandbox: a session token, the new sandbox's code and name, its
 * distribution type, a createPath flag and a list of locations, written in that order. Failures
 * arrive as CreateSandboxFault_Exception.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the CreateSandbox operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sessionToken",
    "code",
    "name",
    "type",
    "createPath",
    "location"
})
@XmlRootElement(name = "CreateSandbox")
public class CreateSandbox {

    @XmlElement(required = true)
    protected String sessionToken;
    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // This is sent as an xs:string holding a SandboxDistributionType constant name.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected SandboxDistributionType type;
    // A primitive boolean defaults to false, so it is always present on marshal and reads as false
    // when absent on unmarshal.
    protected boolean createPath;
    // This list has no setter; callers fill it through getLocation, and when it stays empty no
    // location elements are written.
    protected List<SandboxLocationInfo> location;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String value) {
        this.sessionToken = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public SandboxDistributionType getType() {
        return type;
    }

    public void setType(SandboxDistributionType value) {
        this.type = value;
    }

    public boolean isCreatePath() {
        return createPath;
    }

    public void setCreatePath(boolean value) {
        this.createPath = value;
    }

    // The list is created on the first call, so this getter never returns null; callers add
    // SandboxLocationInfo entries to the returned list directly, and later calls return that same
    // list.
    public List<SandboxLocationInfo> getLocation() {
        if (location == null) {
            location = new ArrayList<SandboxLocationInfo>();
        }
        return this.location;
    }

}
