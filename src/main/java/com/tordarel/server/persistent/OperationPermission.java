/*
 * Persists one permission row linking an operation to a user group. The group side is required,
 * and the operation is stored by enum name.
 */
package com.tordarel.server.persistent;

import com.tordarel.server.facade.api.misc.Operation;

import java.io.Serializable;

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
 * Permission of a user group to perform an operation. The group's permissions form a map keyed by
 * the operation, see {@link UserGroup#getPermissions()}.
 */
@Entity
@Table(name = "operation_permission")
public class OperationPermission implements HasLongId, Serializable {

	private static final long serialVersionUID = 3285019372451290113L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/** stored by name, so renaming an operation constant leaves old rows unreadable */
	@Column(name = "operation", length = 128, nullable = false)
	@Enumerated(EnumType.STRING)
	private Operation operation;

	/**
	 * Required on both the JPA and the column level: a permission cannot be saved without its
	 * group.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "user_group_id", nullable = false)
	private UserGroup userGroup;

	/**
	 * No-argument constructor needed by JPA to create instances when loading rows.
	 */
	public OperationPermission() {
	}

	public OperationPermission(Operation operation, UserGroup userGroup) {
		this.operation = operation;
		this.userGroup = userGroup;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	public Operation getOperation() {
		return operation;
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	@Override
	public String toString() {
		// Shows the id and operation but not the group, which keeps the string short and avoids
		// reading the group.
		return "OperationPermission#" + id + "#" + operation;
	}
}
