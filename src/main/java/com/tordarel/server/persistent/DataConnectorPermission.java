/*
 * Grants one user group a READ or EXECUTE right on one data connector, stored as one row of
 * data_connector_permission. Both references are required many-to-one links. Equality and hashing
 * use the connector, the group and the type but not the id. Two unsaved grants for the same
 * connector, group and type therefore count as one in hash-based sets. Any field used in the hash
 * must not change while the permission sits in such a set.
 */
package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Permission to use data connector by user group.
 */
@Entity
@Table(name = "data_connector_permission")
public final class DataConnectorPermission implements HasLongId, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = javax.persistence.GenerationType.AUTO)
	private long id;

    /**
     * Data connector permission type.
     */
    public enum DataConnectorPermissionType {
        EXECUTE,

        READ
    }

    /**
     * New permissions grant READ unless set otherwise.
     */
    @Enumerated(javax.persistence.EnumType.STRING)
    @Column(name = "permission_type", nullable = false, length = 16)
    private DataConnectorPermissionType permissionType = DataConnectorPermissionType.READ;

    /**
     * Required link: optional is false, so a permission without a connector cannot be persisted.
     */
    @JoinColumn(name = "data_connector_id")
    @ManyToOne(optional = false)
    private DataConnectorPersistence dataConnectorPersistence;

    /**
     * Required link to the group that holds the right.
     */
    @JoinColumn(name = "user_group_id")
    @ManyToOne(optional = false)
    private UserGroup userGroup;

    @Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

    /**
     * @return data connector for this permission
     */
    public DataConnectorPersistence getDataConnector() {
        return dataConnectorPersistence;
    }

    /**
     * Sets data connector for this permission
     *
     * @param dataConnectorPersistence data connector
     */
    public void setDataConnector(DataConnectorPersistence dataConnectorPersistence) {
        this.dataConnectorPersistence = dataConnectorPersistence;
    }

    /**
     * @return permission type for this permission
     */
    public DataConnectorPermissionType getPermissionType() {
        return permissionType;
    }

    /**
     * Sets permission type for this permission
     *
     * @param permissionType permission type
     */
    public void setPermissionType(DataConnectorPermissionType permissionType) {
        this.permissionType = permissionType;
    }

    /**
     * @return group that gets this permission
     */
    public UserGroup getUserGroup() {
        return userGroup;
    }

    /**
     * Sets group that gets this permission
     *
     * @param userGroup user group
     */
    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataConnectorPermission)) {
            return false;
        }
        DataConnectorPermission that = (DataConnectorPermission) o;
        return Objects.equals(dataConnectorPersistence, that.dataConnectorPersistence) &&
                Objects.equals(userGroup, that.userGroup) &&
                permissionType == that.permissionType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal permissions hash alike; changing one of
        // them alters the hash.
        return Objects.hash(dataConnectorPersistence, userGroup, permissionType);
    }

    @Override
    public String toString() {
        // Shows only the id, which stays 0 until the permission is saved.
        return "DataConnectorPermission#" + id;
    }
}
