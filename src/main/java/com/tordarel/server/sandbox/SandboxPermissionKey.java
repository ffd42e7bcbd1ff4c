/*
 * Builds a value key from a sandbox permission's user group id and permission type. Two
 * permissions with the same group and type produce equal keys with equal hash codes. The fields
 * are filled only by the factory and are never changed, so a key's hash stays stable while it sits
 * in a hash-based collection.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.persistent.SandboxPermission;

/**
 * Object that uniquely identifies a {@link SandboxPermission}.
 */
public class SandboxPermissionKey {
	
	private Long userGroupId;
	private SandboxPermission.PermissionType permission;
	
	private SandboxPermissionKey() {
		// use factory methods
	}
	
	public static SandboxPermissionKey forSandboxPermission(SandboxPermission sandboxPermission) {
		SandboxPermissionKey key = new SandboxPermissionKey();
		key.userGroupId = sandboxPermission.getUserGroupId();
		key.permission = sandboxPermission.getPermission();
		return key;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null field counts as 0. For example, with both fields null the hash is 31 * (31 * 1 +
		// 0) + 0 = 961.
		result = prime * result + ((userGroupId == null) ? 0 : userGroupId.hashCode());
		result = prime * result + ((permission == null) ? 0 : permission.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SandboxPermissionKey other = (SandboxPermissionKey) obj;
		if (userGroupId == null) {
			if (other.userGroupId != null) return false;
		} else if (!userGroupId.equals(other.userGroupId)) return false;
		// The permission is compared by reference, not with equals().
		if (permission != other.permission) return false;
		return true;
	}
	
	
	
}
