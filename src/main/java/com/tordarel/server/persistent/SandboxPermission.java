/*
 * Persistent grant of one operation type on one sandbox to one user group, kept in its own table
 * with a generated id. The group is held three ways: a transient UserGroup object, a transient
 * group code used for export and import, and the persisted group id. create builds a live grant
 * whose id and code come from the group, while exported builds a code-only grant that must get a
 * sandbox and group id before it can be stored. equals, hashCode and isIdentic all ignore the
 * generated id and the group id, so an imported grant can match a stored one by group code.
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
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Entity class which maps access permission to sandbox for user groups
 *
 */
@Entity
@Table(name = "sandbox_permission")
@XmlType(name = "sandboxPermission", propOrder = { "userGroupCode", "permission", "description" })
@XmlAccessorType(XmlAccessType.NONE)
public final class SandboxPermission implements CopySupport<SandboxPermission>, HasLongId, IdentitySupport.IdentityTestSupport, Serializable {
	/**
	 * Possible types of sandbox operations which access is granted/denied
	 */
	@XmlType(name = "permissionType", namespace = "http://tordarel.com/server/data")
	public enum PermissionType {
		/**
		 * Values are stored by name, so renaming or removing a constant changes how rows already
		 * holding that name are read.
		 */
		read, write, execute, @Deprecated viewResults, @Deprecated cleanResults
	}

	/** Generated id */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	/**
	 * Object of sandbox for which the operation permissions are set.
	 * Non-updatable, non-nullable, many operations to one sandbox.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "sandbox_id", nullable = false, updatable = false)
	private Sandbox sandbox;

	private static final long serialVersionUID = -3971655354240258885L;

	/** User group the permission is granted to */
	@Transient
	private transient UserGroup userGroup = null;

	/**
	 * transient mapping for user group code used only for export/import
	 */
	@Transient
	private String userGroupCode;

	/** Group to which the operation is allowed, non-updateable, non-nullable */
	@Column(name = "user_group_id", nullable = false, updatable = false)
	private Long userGroupId;

	/** Name of the operation (permission), nullable, length 255 */
	@Column(name = "permission", length = 255)
	@Enumerated(EnumType.STRING)
	private PermissionType permission;
	
	/** Description, nullable, length 255 */
	@Column(name = "description", length = 255)
	private String description;

	// Sets the sandbox side only; the grant joins the sandbox's list through Sandbox.addPermission
	// or setPermissions.
	public static SandboxPermission create(Sandbox sandbox, UserGroup userGroup, PermissionType permission) {
		SandboxPermission sp = new SandboxPermission();
		sp.setSandbox(sandbox);
		sp.setUserGroup(userGroup);
		sp.setPermission(permission);
		return sp;
	}

	// Leaves sandbox and userGroupId empty; both columns are non-nullable, so they must be filled,
	// for example by Sandbox.setPermissions and setUserGroup, before persisting.
	public static SandboxPermission exported(String userGroupCode, PermissionType permission) {
		SandboxPermission sp = new SandboxPermission();
		sp.setUserGroupCode(userGroupCode);
		sp.setPermission(permission);
		return sp;
	}
	
	@XmlElement
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof  SandboxPermission)) {
			return false;
		}
		SandboxPermission op = (SandboxPermission) obj;
		// Reads the code field directly rather than getUserGroupCode, so a grant created through
		// setUserGroup compares by the code copied from the group at that time.
		return Objects.equals(op.sandbox, sandbox)
				&& Objects.equals(op.userGroupCode, userGroupCode)
				&& op.permission == permission
				&& Objects.equals(op.description, description);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals; they are mutable, so changing one after the grant
		// is put in a hash-based collection breaks later lookups.
		return Objects.hash(sandbox, userGroupCode, permission, description);
	}

	@Override
	public String toString() {
		return "SandboxPermission{" +
				"sandbox: " + (sandbox==null?"null":"\""+sandbox.getCode()+"\"") +
				", userGroupCode: " + (userGroupCode==null?"null":"\""+userGroupCode+"\"") +
				", userGroup: " + (userGroup==null?"null":"\""+userGroup.getName()+"\"") +
				", operation: " + permission +
				", description: " + (description==null?"null":"\""+description+"\"") +
				"}";
	}

	//--- Getters and setters

	@Override
	@XmlTransient
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@XmlTransient
	public Sandbox getSandbox() {
		return sandbox;
	}

	public void setSandbox(Sandbox sandbox) {
		this.sandbox = sandbox;
	}

	@XmlTransient
	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		// A null group clears only the object reference; the previous id and code stay as they
		// were.
		if (userGroup != null) {
			this.userGroupId = userGroup.getId();
			this.userGroupCode = userGroup.getCode();
		}
		this.userGroup = userGroup;
	}

	@XmlElement
	public String getUserGroupCode() {
		// A stored code wins over the group object, so an exported code survives even after a
		// different group is attached with setUserGroup(null).
		if (userGroupCode != null) {
			return userGroupCode;
		}
		if (userGroup != null) {
			return userGroup.getCode();
		}
		return null;
	}

	public void setUserGroupCode(String userGroupCode) {
		this.userGroupCode = userGroupCode;
	}

	@XmlTransient
	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	@XmlElement(name = "operation", required = true)
	public PermissionType getPermission() {
		return permission;
	}

	public void setPermission(PermissionType permission) {
		this.permission = permission;
	}

	@Override
	public SandboxPermission createCopy() {
		try {
			// Object.clone copies fields one to one, so the copy keeps the id and shares the
			// sandbox and group objects; Sandbox.clone then points the copies at the new sandbox
			// via setPermissions.
			return (SandboxPermission) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SandboxPermission)) {
			return false;
		}
		SandboxPermission other = (SandboxPermission) obj;
		if (permission != other.permission) {
			return false;
		}
		if (!IdentitySupport.areIdentic(description, other.description)) {
			return false;
		}
		// Sandboxes are matched by code, not by id; when this side has none the other must have
		// none too.
		if (sandbox == null) {
			if (other.sandbox != null) {
				return false;
			}
		} else if (other.sandbox != null && !IdentitySupport.areIdentic(sandbox.getCode(), other.sandbox.getCode())) {
			return false;
		}
		// Going through the getter lets a grant holding only a UserGroup object match one holding
		// just the exported code.
		if (!IdentitySupport.areIdentic(getUserGroupCode(), other.getUserGroupCode())) {
			return false;
		}
		return true;
	}
}
