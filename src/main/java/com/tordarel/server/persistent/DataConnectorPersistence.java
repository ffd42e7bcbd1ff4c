/*
 * JPA entity for one data connector row, tying a path and connector type to a sandbox and owning
 * its permission records. Instances are normally built through create, which fills the three
 * mandatory columns, while the id is generated on persist. Permissions are reached through a
 * lazily created list, and every persistence operation cascades to them. Equality and hashing use
 * only sandbox and path, so id and type never affect set or map membership.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.library.DataConnectorType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Represents a relation between a sandbox and path identifying a data connector.
 */
@Entity
@Table(name = "data_connector")
public final class DataConnectorPersistence implements HasLongId, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long id;

    /**
     * Required and written only on insert; with updatable false, a later setSandbox changes the
     * object but not the stored column.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "sandbox_id", nullable = false, updatable = false)
    private Sandbox sandbox;

    /**
     * Limited to 256 characters and, like sandbox, excluded from SQL updates after insert.
     */
    @Column(name = "path", nullable = false, updatable = false, length = 256)
    private String path;

    /**
     * Stored as the enum constant's name, at most 16 characters, so renaming a constant breaks
     * reading existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "data_connector_type", nullable = false, updatable = false, length = 16)
    private DataConnectorType dataConnectorType;

    /**
     * The DataConnectorPermission side owns the foreign key through its dataConnectorPersistence
     * field; all operations cascade, so persisting or removing this entity does the same to its
     * permissions.
     */
    @OneToMany(mappedBy = "dataConnectorPersistence", cascade = CascadeType.ALL)
    private List<DataConnectorPermission> dataConnectorPermissions;

    /**
     * Leaves id at 0 for generation and the permission list null until first read through its
     * getter.
     */
    public static DataConnectorPersistence create(final DataConnectorType dataConnectorType, final Sandbox sandbox, final String path) {
        final DataConnectorPersistence dataConnector = new DataConnectorPersistence();
        dataConnector.setDataConnectorType(dataConnectorType);
        dataConnector.setSandbox(sandbox);
        dataConnector.setPath(path);

        return dataConnector;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    public Sandbox getSandbox() {
        return sandbox;
    }

    public void setSandbox(final Sandbox sandbox) {
        this.sandbox = sandbox;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DataConnectorType getDataConnectorType() {
        return dataConnectorType;
    }

    public void setDataConnectorType(DataConnectorType dataConnectorType) {
        this.dataConnectorType = dataConnectorType;
    }

    /**
     * Lazily creates and keeps an empty list, so callers can add to the returned list and the
     * entity holds those additions.
     */
    public List<DataConnectorPermission> getDataConnectorPermissions() {
        if (dataConnectorPermissions == null) {
            dataConnectorPermissions = new ArrayList<>();
        }
        return dataConnectorPermissions;
    }

    public void setDataConnectorPermissions(List<DataConnectorPermission> dataConnectorPermissions) {
        this.dataConnectorPermissions = dataConnectorPermissions;
    }

    /**
     * Two instances with the same sandbox and path are equal even if their ids or connector types
     * differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataConnectorPersistence)) {
            return false;
        }

        final DataConnectorPersistence dataConnector = (DataConnectorPersistence) o;
        return Objects.equals(sandbox, dataConnector.sandbox)
                && Objects.equals(path, dataConnector.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sandbox, path);
    }

    @Override
    public String toString() {
        // Before persist, id is still 0, so this prints "DataConnector#0".
        return "DataConnector#" + id;
    }

}
