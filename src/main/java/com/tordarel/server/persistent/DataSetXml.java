/*
 * JAXB form of a data set used for export and comparison, carrying the owner and the permission
 * users as usernames. The entity constructor serializes the layout first and then copies each
 * field, turning permissions into DataSetPermissionXml objects. getPermissions always returns a
 * non-null list and re-sorts it in place on each call, so logging and isIdentic both see
 * permissions in a stable order. formatForLog writes a multi-line summary into a caller's builder,
 * while toString shows only the code.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.persistent.IdentitySupport.IdentityTestSupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;

/**
 * XML representation of a {@link DataSet}
 * <p>
 * This class implements {@link IdentityTestSupport}
 * </p>
 */
@XmlType(name = "dataSet", propOrder = { "name", "code", "description", "ownerUsername", "enabled", "retentionDays",
        "layoutBinary", "permissions"
})
@XmlAccessorType(XmlAccessType.NONE)
public class DataSetXml implements IdentityTestSupport, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Name
     */
    @XmlElement(required = true)
    private String name;

    /**
     * Unique code
     */
    @XmlElement(required = true)
    private String code;

    /**
     * Description
     */
    @XmlElement(required = false)
    private String description;

    /**
     * Username of owner
     */
    @XmlElement(required = true)
    private String ownerUsername;

    /**
     * Enabled flag
     */
    @XmlElement(required = true)
    private boolean enabled;

    /**
     * Retention days
     */
    @XmlElement(required = false)
    private Integer retentionDays;

    /**
     * Serialized layout of the data set
     */
    @XmlElement(required = true)
    private String layoutBinary;

    /**
     * Any permissions
     */
    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission", required = false)
    private List<DataSetPermissionXml> permissions;

    /**
     * Empty constructor for JAXB
     */
    public DataSetXml() {

    }

    // serializeLayout must run before getLayoutBinary is read; otherwise layoutBinary would hold
    // whatever value it had before this call.
    public DataSetXml(final DataSet dataSet) {
        dataSet.serializeLayout();
        this.code = dataSet.getCode();
        this.description = dataSet.getDescription();
        this.enabled = dataSet.isEnabled();
        this.layoutBinary = dataSet.getLayoutBinary();
        this.name = dataSet.getName();
        // Requires the data set to have an owner, since a null owner throws here.
        this.ownerUsername = dataSet.getOwner().getUsername();
        // Each permission needs a user, because its constructor dereferences it. Collecting into
        // an ArrayList lets getPermissions sort the list in place without copying it.
        this.permissions = dataSet.getDataSetPermissions().stream().map(DataSetPermissionXml::new).collect(Collectors.toCollection(ArrayList::new));
        this.retentionDays = dataSet.getRetentionDays();
    }

    // code, name and ownerUsername print "null" when missing, while the fields passed through nvl
    // print as empty.
    public void formatForLog(final StringBuilder sb) {
        sb.append("code: ").append(code);
        sb.append(", name: ").append(name);
        sb.append(", description: ").append(nvl(description));
        sb.append(", ownerUsername: ").append(ownerUsername);
        sb.append(", enabled: ").append(enabled);
        sb.append(", retentionDays: ").append(nvl(retentionDays));
        // Caps the layout at 100 characters including the ellipsis, so a 250-character layout
        // becomes its first 97 characters plus "..."; null stays null.
        final String layoutBinaryShortened = StringUtils.abbreviate(layoutBinary, 100);
        sb.append(", layoutBinary: ").append(nvl(layoutBinaryShortened));
        // Reading through the getter sorts the stored list as a side effect of logging.
        final List<DataSetPermissionXml> permissions = getPermissions();
        // The permissions header and its CRLF-indented lines appear only when at least one
        // permission exists.
        if (!permissions.isEmpty()) {
            sb.append("\r\n  permissions:");
            for (final DataSetPermissionXml dataSetPermission : permissions) {
                sb.append("\r\n    ");
                sb.append("username: ").append(dataSetPermission.getUsername());
                sb.append(", permissionType: ").append(dataSetPermission.getPermissionType());
            }
        }
    }

    // Turns null into an empty string, so optional fields log as blank and not as "null".
    private static String nvl(final Object o) {
        return Objects.toString(o, "");
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getLayoutBinary() {
        return layoutBinary;
    }

    public String getName() {
        return name;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    // A null field is replaced by a stored empty list, so later additions persist. Any other list
    // is sorted with DataSetPermissionXml.compareTo on every call, and a list that is not an
    // ArrayList is first copied, so the field then no longer refers to the list given to
    // setPermissions.
    public List<DataSetPermissionXml> getPermissions() {
        if (permissions == null) {
            permissions = new ArrayList<>();
        } else {
            // sort it
            if (!(permissions instanceof ArrayList)) {
                permissions = new ArrayList<>(permissions);
            }
            Collections.sort(permissions);
        }

        return permissions;
    }

    public Integer getRetentionDays() {
        return retentionDays;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // A null argument or another class gives false. Every field must match, with enabled compared
    // directly and the rest compared through IdentitySupport.areIdentic.
    @Override
    public boolean isIdentic(final IdentityTestSupport object) {
        final boolean result;

        if (object == null || !(object instanceof DataSetXml)) {
            result = false;
        } else {
            final DataSetXml otherDto = (DataSetXml) object;

            // Permissions are compared through getPermissions, which sorts both sides; this makes
            // permission order irrelevant, though it also sorts both objects as a side effect.
            result = IdentitySupport.areIdentic(code, otherDto.code) && IdentitySupport.areIdentic(description, otherDto.description)
                    && enabled == otherDto.enabled && IdentitySupport.areIdentic(layoutBinary, otherDto.layoutBinary)
                    && IdentitySupport.areIdentic(name, otherDto.name) && IdentitySupport.areIdentic(ownerUsername, otherDto.ownerUsername)
                    && IdentitySupport.areIdentic(getPermissions(), otherDto.getPermissions())
                    && IdentitySupport.areIdentic(retentionDays, otherDto.retentionDays);
        }

        return result;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setLayoutBinary(final String layoutBinary) {
        this.layoutBinary = layoutBinary;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOwnerUsername(final String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    // Stores the caller's list as given; the first getPermissions call sorts it in place, or
    // replaces it with a sorted copy when it is not an ArrayList.
    public void setPermissions(final List<DataSetPermissionXml> permissions) {
        this.permissions = permissions;
    }

    public void setRetentionDays(final Integer retentionDays) {
        this.retentionDays = retentionDays;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(DataSetXml.class.getSimpleName()).append('{');
        sb.append("code: ").append(code);
        sb.append('}');
        return sb.toString();
    }

}
