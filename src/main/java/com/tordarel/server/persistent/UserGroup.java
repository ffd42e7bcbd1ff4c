package com.tordarel.server.persistent;

import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.utils.AutoManagedGroupUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.MapKey;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Group of users; permissions to operations are granted to groups. Standard groups list their
 * members (the owning side is {@link User#getStandardGroups()}); the members of auto-managed groups
 * (e.g. everyone) follow from the users themselves and are filled in by the DAO.
 */
@Entity
@Table(name = "user_group")
@XmlRootElement(name = "userGroup")
@XmlType(name = "userGroup", propOrder = { "longId", "code", "name", "description", "permissionsAssigned" })
@XmlAccessorType(XmlAccessType.NONE)
public class UserGroup implements CopySupport<UserGroup>, HasLongId, IdentitySupport.IdentityTestSupport, Serializable {

	private static final long serialVersionUID = -5286118297614573094L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long id;

	// Unsaved groups are compared by this code in equals, so it should be set before such groups
	// are put into sets.
	@Column(name = "code", length = 64, nullable = false, unique = true)
	private String code;

	@Column(name = "name", length = 255, nullable = false)
	private String name;

	@Column(name = "description", length = 1024)
	private String description;

	/** the members of a standard group; the relation is owned by the users */
	@ManyToMany(mappedBy = "standardGroups", fetch = FetchType.LAZY)
	private List<User> standardUsers;

	/** the members of an auto-managed group, not persisted */
	@Transient
	private transient List<User> autoManagedUsers;

	/** granted operations; the permissions are saved and deleted with the group */
	@OneToMany(mappedBy = "userGroup", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY)
	@MapKey(name = "operation")
	private Map<Operation, OperationPermission> permissions;

	/** operations as exchanged in XML, see {@link #getPermissionsAssigned()} */
	@Transient
	private Set<Operation> permissionsAssigned;

	// The no-argument constructor is needed by JPA and JAXB.
	public UserGroup() {
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@XmlElement(name = "id")
	public Long getLongId() {
		return id;
	}

	public void setLongId(Long longId) {
		// A missing id in XML resets the id to 0, unlike User.setLongId, which keeps the current
		// id.
		this.id = longId == null ? 0 : longId;
	}

	@XmlElement
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return true when the members of the group are given by the users themselves (not by
	 *         membership records)
	 */
	public boolean isAutoManaged() {
		// A group without a code is never auto-managed.
		return code != null && AutoManagedGroupUtils.isAutoManaged(code);
	}

	public List<User> getStandardUsers() {
		if (standardUsers == null) {
			standardUsers = new ArrayList<>();
		}
		return standardUsers;
	}

	public void setStandardUsers(List<User> standardUsers) {
		// User owns this relation, so changing only this list is not written to the mapping table.
		this.standardUsers = standardUsers;
	}

	public List<User> getAutoManagedUsers() {
		if (autoManagedUsers == null) {
			autoManagedUsers = new ArrayList<>();
		}
		return autoManagedUsers;
	}

	public void setAutoManagedUsers(List<User> autoManagedUsers) {
		this.autoManagedUsers = autoManagedUsers;
	}

	/**
	 * @return the members of the group: the auto-managed users of an auto-managed group, the
	 *         standard users otherwise
	 */
	public List<User> getUsers() {
		return isAutoManaged() ? getAutoManagedUsers() : getStandardUsers();
	}

	/**
	 * @return user names of the standard members
	 */
	public List<String> getStandardUsernames() {
		return getStandardUsers().stream().map(User::getUsername).collect(Collectors.toList());
	}

	/**
	 * @return the granted permissions keyed by operation; never null
	 */
	public Map<Operation, OperationPermission> getPermissions() {
		if (permissions == null) {
			permissions = new HashMap<>();
		}
		return permissions;
	}

	/**
	 * Replaces the permissions; null clears them.
	 */
	public void setPermissions(Map<Operation, OperationPermission> permissions) {
		this.permissions = permissions;
		// Cleared so the assigned operations are rebuilt from the new map on the next read.
		this.permissionsAssigned = null;
	}

	/**
	 * Grants the operation to the group.
	 */
	public void addOperationPermission(Operation operation) {
		// An existing permission object is kept, so its id and row are kept too.
		if (!getPermissions().containsKey(operation)) {
			getPermissions().put(operation, new OperationPermission(operation, this));
		}
		// Kept in step only once built; otherwise it is built later from the map keys.
		if (permissionsAssigned != null) {
			permissionsAssigned.add(operation);
		}
	}

	/**
	 * The operations granted directly to the group. It is taken from the permissions the first time
	 * it is asked for; in XML (import) it is filled in instead of the permissions, see
	 * {@link #applyPermissionsAssigned()}.
	 */
	@XmlElementWrapper(name = "permissions")
	@XmlElement(name = "permission")
	public Set<Operation> getPermissionsAssigned() {
		if (permissionsAssigned == null) {
			// The order follows the map's iteration order, which a HashMap does not fix.
			permissionsAssigned = new LinkedHashSet<>(getPermissions().keySet());
		}
		return permissionsAssigned;
	}

	public void setPermissionsAssigned(Set<Operation> permissionsAssigned) {
		this.permissionsAssigned = permissionsAssigned;
	}

	/**
	 * Makes the permissions match the assigned operations (e.g. after the group was read from XML):
	 * missing operations are granted, operations no longer assigned are revoked.
	 */
	public void applyPermissionsAssigned() {
		// Works on a copy, so nulls are removed without changing the set given by
		// setPermissionsAssigned.
		Set<Operation> assigned = new LinkedHashSet<>(getPermissionsAssigned());
		assigned.remove(null);
		// Removing keys removes the map entries; with orphanRemoval their rows are deleted when
		// the group is saved.
		getPermissions().keySet().retainAll(assigned);
		for (Operation operation : assigned) {
			if (!getPermissions().containsKey(operation)) {
				getPermissions().put(operation, new OperationPermission(operation, this));
			}
		}
		permissionsAssigned = assigned;
	}

	/**
	 * @return the operations the group may perform: the assigned ones and all operations under them
	 *         in the operation tree
	 */
	public Set<Operation> getPermissionsIncluded() {
		// If operation A has children B and C, assigning A alone gives {A, B, C}. Recomputed on
		// every call.
		Set<Operation> included = new LinkedHashSet<>();
		for (Operation operation : getPermissionsAssigned()) {
			addWithChildren(operation, included);
		}
		return Collections.unmodifiableSet(included);
	}

	private static void addWithChildren(Operation operation, Set<Operation> target) {
		// A false result from add stops the walk at an operation already visited, so shared
		// subtrees are walked once and a loop in the tree cannot recurse forever.
		if (operation != null && target.add(operation)) {
			for (Operation child : operation.getChildren()) {
				addWithChildren(child, target);
			}
		}
	}

	/**
	 * @return true when the group may perform the operation, directly or through a parent operation
	 */
	public boolean hasPermission(Operation operation) {
		return getPermissionsIncluded().contains(operation);
	}

	/**
	 * Copy sharing the members; the permissions are copied into new objects pointing at the copy.
	 */
	@Override
	public UserGroup createCopy() {
		UserGroup copy = new UserGroup();
		copy.id = id;
		copy.code = code;
		copy.name = name;
		copy.description = description;
		copy.standardUsers = standardUsers == null ? null : new ArrayList<>(standardUsers);
		copy.autoManagedUsers = autoManagedUsers == null ? null : new ArrayList<>(autoManagedUsers);
		if (permissions != null) {
			Map<Operation, OperationPermission> copiedPermissions = new EnumMap<>(Operation.class);
			for (Map.Entry<Operation, OperationPermission> e : permissions.entrySet()) {
				// EnumMap rejects null keys, so an entry with a null operation is dropped from the
				// copy.
				if (e.getKey() == null) {
					continue;
				}
				OperationPermission p = new OperationPermission(e.getKey(), copy);
				// The ids are kept so the copied permissions map to the same rows.
				p.setId(e.getValue().getId());
				copiedPermissions.put(e.getKey(), p);
			}
			// Stored as a HashMap, the same type getPermissions creates.
			copy.permissions = new HashMap<>(copiedPermissions);
		}
		copy.permissionsAssigned = permissionsAssigned == null ? null : new LinkedHashSet<>(permissionsAssigned);
		return copy;
	}

	@Override
	public boolean isIdentic(IdentitySupport.IdentityTestSupport obj) {
		if (!(obj instanceof UserGroup)) {
			return false;
		}
		UserGroup other = (UserGroup) obj;
		// Id and members are not compared; the permissions are compared by their assigned
		// operations.
		return IdentitySupport.areIdentic(code, other.code)
				&& IdentitySupport.areIdentic(name, other.name)
				&& IdentitySupport.areIdenticOrEmpty(description, other.description)
				&& IdentitySupport.areCollectionsIdentic(getPermissionsAssigned(), other.getPermissionsAssigned());
	}

	@Override
	public int hashCode() {
		// Matches equals. The hash changes once an id is assigned, so a group put into a hash set
		// while unsaved is not found there after it gets an id.
		return id != 0 ? Long.hashCode(id) : (code == null ? 0 : code.hashCode());
	}

	/**
	 * Groups are equal by id; unsaved groups (id 0) by code.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UserGroup)) {
			return false;
		}
		UserGroup other = (UserGroup) obj;
		// A saved and an unsaved group are never equal: id 7 and id 0 differ even when the codes
		// match.
		if (id != 0 || other.id != 0) {
			return id == other.id;
		}
		return code != null && code.equals(other.code);
	}

	@Override
	public String toString() {
		return "UserGroup#" + id + "#" + code;
	}
}
