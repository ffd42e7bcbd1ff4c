/*
 * Holds one editable row of a sandbox permission table: a user group, the set of operations
 * granted to it and a flag marking the row deleted. The read, write and execute accessors all map
 * onto that one set, and generatePermissions turns the row into SandboxPermission objects.
 */
package com.tordarel.server.web.gui.tree;

import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.SandboxPermission.PermissionType;
import com.tordarel.server.persistent.UserGroup;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class PermissionRow {
		
		// user group
		private UserGroup userGroup = null;
		// permitted operations
		private Set<PermissionType> permittedOperations = new HashSet<>();
		// is this row deleted by user
		private boolean deleted = false;

		@Override
		public boolean equals(Object obj) {
			// Rows are equal when group, operations and deleted flag all match, and hashCode uses
			// the same three fields. As all three are mutable, a row should not be changed while
			// it sits in a hash-based collection.
			boolean retval;
			if (this == obj) {
				retval = true;
			} else if (!(obj instanceof PermissionRow)) {
				retval = false;
			} else {
				PermissionRow other = (PermissionRow) obj;
				retval = Objects.equals(this.userGroup, other.userGroup)
						&& Objects.equals(this.permittedOperations, other.permittedOperations) && this.deleted == other.deleted;
			}
			return retval;
		}

		public Set<SandboxPermission> generatePermissions() {
			Set<SandboxPermission> result = new HashSet<>();
			// A row without a group, or one marked deleted, yields an empty set. Otherwise it
			// yields one permission per granted operation, so read plus execute gives two.
			if (userGroup != null) {
				if (!deleted) {
					for (PermissionType permissionType : permittedOperations) {
						SandboxPermission permission = new SandboxPermission();
						permission.setUserGroup(userGroup);
						permission.setPermission(permissionType);
						result.add(permission);
					}
				}
			}
			return result;
		}

		public UserGroup getUserGroup() {
			return userGroup;
		}

		public boolean getCanRead() {
			return permittedOperations.contains(PermissionType.read);
		}

		public boolean getCanWrite() {
			return permittedOperations.contains(PermissionType.write);
		}

		public boolean getCanExecute() {
			return permittedOperations.contains(PermissionType.execute);
		}

		public boolean getDeleted() {
			return deleted;
		}

		public Set<PermissionType> getPermittedOperations() {
			// Returns the row's own set, so changes made by callers alter this row and its
			// equality.
			return permittedOperations;
		}

		@Override
		public int hashCode() {
			return Objects.hash(userGroup, permittedOperations, deleted);
		}

		public void setUserGroup(UserGroup userGroup) {
			this.userGroup = userGroup;
		}

		public void setCanRead(boolean value) {
			setPermission(PermissionType.read, value);
		}
		
		public void setCanWrite(boolean value) {
			setPermission(PermissionType.write, value);
		}
		
		public void setCanExecute(boolean value) {
			setPermission(PermissionType.execute, value);
		}
		
		public void setDeleted(boolean deleted) {
			this.deleted = deleted;
		}

		/**
		 * Adding a type already granted, or removing one not granted, leaves the set unchanged.
		 */
		public void setPermission(PermissionType permissionType, boolean isPermitted) {
			if (isPermitted) {
				permittedOperations.add(permissionType);
			} else {
				permittedOperations.remove(permissionType);
			}
		}
		
		@Override
		public String toString() {
			// The deleted flag is not part of the text.
			return "SandboxPermissionRow{userGroup: " + userGroup + ", permittedOperations: " + permittedOperations + "}";
		}
		
	}
