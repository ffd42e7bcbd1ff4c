package com.tordarel.server.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tordarel.server.persistent.SandboxPermission.PermissionType;

import org.junit.Test;

/**
 * A copy of a sandbox (taken before the GUI or an API call edits it) has permissions of its own, and
 * the original's permissions still belong to the original.
 */
public class SandboxTest {

	@Test
	public void copyLeavesOriginalPermissionsWithOriginal() {
		UserGroup group = new UserGroup();
		group.setCode("all_users");
		Sandbox sandbox = new Sandbox();
		sandbox.setCode("Examples");
		sandbox.addPermission(SandboxPermission.create(sandbox, group, PermissionType.read));

		Sandbox copy = sandbox.createCopy();

		assertSame(sandbox, sandbox.getPermissions().get(0).getSandbox());
		assertSame(copy, copy.getPermissions().get(0).getSandbox());
		assertEquals(PermissionType.read, copy.getPermissions().get(0).getPermission());
	}
}
