/*
 * JPA entity granting one user a permission type on one data set, with EDITOR as the default type.
 * Equality and hashing cover data set, user and type but not id, so one user may hold several
 * records on the same data set that differ only in type. createCopy produces a shallow clone that
 * shares the same DataSet and User references.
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
 * Data Set permission record
 * <p>
 * Connects {@link User} to a {@link DataSet} using
 * {@link DataSetPermissionType}
 * </p>
 */
@Entity
@Table(name = "data_set_permission")
public class DataSetPermission implements CopySupport<DataSetPermission>, HasLongId, Serializable {

	/**
	 * Type/kind of Data Set permission
	 */
	public enum DataSetPermissionType {
		/**
		 * Stored by constant name in a 16-character column, so renaming a constant breaks existing
		 * rows.
		 */
		EDITOR, APPROVER, ADMIN
	}

	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ID
	 */
	@Id
	@Column(name = "id")
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Permission Type
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "permission_type", nullable = false, length = 16)
	private DataSetPermissionType permissionType = DataSetPermissionType.EDITOR;

	/**
	 * Data Set reference
	 */
	@JoinColumn(name = "data_set_id")
	@ManyToOne(optional = false)
	private DataSet dataSet;

	/**
	 * User reference
	 */
	@JoinColumn(name = "user_id")
	@ManyToOne(optional = false)
	private User user;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * @return permissionType
	 */
	public DataSetPermissionType getPermissionType() {
		return permissionType;
	}

	/**
	 * @param permissionType permissionType to set
	 */
	public void setPermissionType(final DataSetPermissionType permissionType) {
		this.permissionType = permissionType;
	}

	/**
	 * @return dataSet
	 */
	public DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * @param dataSet dataSet to set
	 */
	public void setDataSet(final DataSet dataSet) {
		this.dataSet = dataSet;
	}

	/**
	 * @return user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user user to set
	 */
	public void setUser(final User user) {
		this.user = user;
	}

	/**
	 * A record with the same data set and user but a different type is not equal; id is ignored,
	 * so an unsaved record can equal a saved one.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		} else if (!(o instanceof DataSetPermission)) {
			return false;
		}
		
		final DataSetPermission p = (DataSetPermission) o;
		return Objects.equals(dataSet, p.dataSet)
			&& Objects.equals(user, p.user)
			&& permissionType == p.permissionType;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, keeping the two consistent.
		return Objects.hash(dataSet, user, permissionType);
	}

	@Override
	public String toString() {
		return DataSetPermission.class.getSimpleName() + "#" + id;
	}

	/**
	 * Object.clone copies every field, including id, and the copy shares the DataSet and User
	 * objects with the original.
	 */
	@Override
	public DataSetPermission createCopy() {
		try {
			return (DataSetPermission) super.clone();
		} catch (CloneNotSupportedException cnse) {
			// Object.clone throws this checked exception when the class is not Cloneable; here it
			// is rethrown unchecked so callers need no handling.
			throw new RuntimeException(cnse);
		}
	}

}
