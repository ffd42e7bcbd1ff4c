/*
 * Stores which user group may use which secret manager. Both join columns are non-null and not
 * updatable, so changing a link takes a new row. JAXB sees only the id and the group, since the
 * manager getter is transient and the back-reference stays out of the XML.
 */
package com.tordarel.server.persistent;

import com.google.common.base.Objects;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a join of a {@link SecretManager} and a {@link UserGroup}. Mapping adapters are not used.
 */
@Entity
@Table(name = "secret_manager_permission")
@XmlRootElement(name = "secretManagerPermission")
@XmlType(name = "secretManagerPermission", propOrder = {"id", "userGroup"})
@XmlAccessorType(XmlAccessType.NONE)
public final class SecretManagerPermission implements IdentitySupport.IdentityTestSupport, Serializable {
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;
	
	@ManyToOne(optional = false)
	@JoinColumn(name = "secret_manager_id", nullable = false, updatable = false)
	private SecretManager secretManager;
	
	@ManyToOne(optional = false)
	@JoinColumn(name = "user_group_id", nullable = false, updatable = false)
	private UserGroup userGroup;
	
	// Constructors
	
	public SecretManagerPermission() {
	}
	
	// Attaches a group to a manager; the id stays 0 until the entity is persisted.
	public SecretManagerPermission(UserGroup userGroup, SecretManager secretManager) {
		this.userGroup = userGroup;
		this.secretManager = secretManager;
	}

	// Getters and setters

	@XmlElement
	public long getId() {
		return id;
	}

	// Takes a boxed id but stores a primitive, so passing null throws NullPointerException on
	// unboxing.
	public void setId(Long id) {
		this.id = id;
	}

	@XmlElement
	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	@XmlTransient
	public SecretManager getSecretManager() {
		return secretManager;
	}

	public void setSecretManager(SecretManager secretManager) {
		this.secretManager = secretManager;
	}

	@Override
	public int hashCode() {
		// Guava's Objects.hashCode combines id, manager and group. The manager's own hash is just
		// its id, so this does not walk into the manager's permission set.
		return Objects.hashCode(id, secretManager, userGroup);
	}

	// Equality uses the same fields as hashCode, so two unsaved permissions with id 0 differ by
	// their group or manager.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SecretManagerPermission other = (SecretManagerPermission) obj;
		return id == other.id && Objects.equal(secretManager, other.secretManager) && Objects.equal(userGroup, other.userGroup);
	}

	// Ignores this row's id and matches on group code and manager id, so a saved and an unsaved
	// link between the same pair count as identic. Both sides need a group and a manager, or the
	// call throws.
	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof SecretManagerPermission)) {
			return false;
		}
		SecretManagerPermission that = (SecretManagerPermission) obj;
		if (!IdentitySupport.areIdentic(this.getUserGroup().getCode(), that.getUserGroup().getCode())) {
			return false;
		}
		if (!IdentitySupport.areIdentic(this.getSecretManager().getId(), that.getSecretManager().getId())) {
			return false;
		}
		return true;
	}
	
	@Override
	public String toString() {
		// Prints only the group name, so userGroup must be set.
		return this.userGroup.getName();
	}
}
