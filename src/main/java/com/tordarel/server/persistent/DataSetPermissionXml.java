/*
 * JAXB form of a data set permission that reduces the entity to a username and a permission type.
 * With NONE access, only the two annotated fields are bound, and they are written in propOrder.
 * Instances sort by username and then by type, which DataSetXml relies on to give permission lists
 * a stable order. isIdentic compares the same two values for content equality, while equals stays
 * the one inherited from Object.
 */
package com.tordarel.server.persistent;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.persistent.DataSetPermission.DataSetPermissionType;
import com.tordarel.server.persistent.IdentitySupport.IdentityTestSupport;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * TordaRel-based XML representation of a {@link DataSetPermission}
 * <p>
 * This class implements {@link IdentityTestSupport}
 * </p>
 */
@XmlType(name = "dataSetPermission", propOrder = { "username", "permissionType"
})
@XmlAccessorType(XmlAccessType.NONE)
public class DataSetPermissionXml implements IdentityTestSupport, Serializable, Comparable<DataSetPermissionXml> {

    /**
     * Default comparator for this class
     * <p>
     * Sort permissions by username & type
     * </p>
     */
    private static final Comparator<DataSetPermissionXml> COMPARATOR = Comparator.comparing(DataSetPermissionXml::getUsername, StringUtils.DEFAULT_COMPARATOR)
            .thenComparing(DataSetPermissionXml::getPermissionType);

    /**
     * Serial Version ID
     */
    private static final long serialVersionUID = 1L;

    // Required in the XML; the user is referenced by name, not by id.
    @XmlElement(required = true)
    private String username;

    @XmlElement(required = true)
    private DataSetPermissionType permissionType;

    /**
     * Empty instance for jaxb
     */
    public DataSetPermissionXml() {
    }

    // Requires the permission's user to be set, because a null user throws NullPointerException
    // here.
    public DataSetPermissionXml(final DataSetPermission dataSetPermission) {
        this.username = dataSetPermission.getUser().getUsername();
        this.permissionType = dataSetPermission.getPermissionType();
    }

    // Usernames are compared with StringUtils.DEFAULT_COMPARATOR, and ties are broken by enum
    // declaration order. For example, ("ann", ADMIN) against ("ann", EDITOR) ties on name, and
    // EDITOR, declared first, sorts ahead. A null type reaching the tie-break throws.
    @Override
    @SuppressFBWarnings(value = {"EQ_COMPARETO_USE_OBJECT_EQUALS"}, justification = "Comparable is here only for Collections.sort(), we don't use equals/hashcode in this class")
    public int compareTo(final DataSetPermissionXml o) {
        return COMPARATOR.compare(this, o);
    }

    public String getUsername() {
        return username;
    }

    public DataSetPermissionType getPermissionType() {
        return permissionType;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPermissionType(DataSetPermissionType permissionType) {
        this.permissionType = permissionType;
    }

    // A null argument or one of another class yields false; otherwise the username is compared
    // through IdentitySupport and the type by identity.
    @Override
    public boolean isIdentic(final IdentityTestSupport object) {
        final boolean result;
        if (object == null || !(object instanceof DataSetPermissionXml)) {
            result = false;
        } else {
            final DataSetPermissionXml otherDto = (DataSetPermissionXml) object;

            result = IdentitySupport.areIdentic(username, otherDto.username)
                    && permissionType == otherDto.permissionType;
        }

        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(DataSetPermissionXml.class.getSimpleName()).append('{');
        sb.append("username: ").append(username);
        sb.append(", permissionType: ").append(permissionType);
        sb.append('}');
        return sb.toString();
    }
}
