/*
 * Bundles a sandbox's code, name, root path, owner, three permission flags, distribution type and
 * per-node locations into one JAXB type written in propOrder. Only code and name are marked
 * required. The other string fields may be null, and the boolean flags fall back to false when
 * their elements are missing. Locations use a lazily created live list with no setter.
 */
package com.tordarel.server.api.webservice.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A sandbox as seen by the current user, with its permissions and locations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SandboxInfo", propOrder = {
    "code",
    "name",
    "rootPath",
    "ownerUserName",
    "readPermission",
    "writePermission",
    "executePermission",
    "distributionType",
    "locations"
})
public class SandboxInfo {

    @XmlElement(required = true)
    protected String code;
    @XmlElement(required = true)
    protected String name;
    // rootPath and ownerUserName carry no required flag and stay null when their elements are
    // absent.
    protected String rootPath;
    protected String ownerUserName;
    // These are primitive booleans, so a missing permission element reads as false. Callers cannot
    // tell that apart from an explicit false.
    protected boolean readPermission;
    protected boolean writePermission;
    protected boolean executePermission;
    // Maps the SandboxDistributionType enum to a plain xs:string in the schema, so its values
    // travel as text.
    @XmlSchemaType(name = "string")
    protected SandboxDistributionType distributionType;
    protected List<SandboxLocationInfo> locations;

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

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String value) {
        this.rootPath = value;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public void setOwnerUserName(String value) {
        this.ownerUserName = value;
    }

    public boolean isReadPermission() {
        return readPermission;
    }

    public void setReadPermission(boolean value) {
        this.readPermission = value;
    }

    public boolean isWritePermission() {
        return writePermission;
    }

    public void setWritePermission(boolean value) {
        this.writePermission = value;
    }

    public boolean isExecutePermission() {
        return executePermission;
    }

    public void setExecutePermission(boolean value) {
        this.executePermission = value;
    }

    public SandboxDistributionType getDistributionType() {
        return distributionType;
    }

    public void setDistributionType(SandboxDistributionType value) {
        this.distributionType = value;
    }

    // Creates the list on the first call and returns it live. With no setter, callers add
    // SandboxLocationInfo entries to it directly, and the result is empty, never null, when none
    // were sent.
    public List<SandboxLocationInfo> getLocations() {
        if (locations == null) {
            locations = new ArrayList<SandboxLocationInfo>();
        }
        return this.locations;
    }

}
