/*
 * Covers user and group administration through the facade on the shared server. An administrator
 * token from the test server creates users and groups through helpers that assert each step
 * succeeded. Users then log in with their own passwords, which proves that creation, password
 * changes and group membership took effect. Refusals come in two forms: error responses for
 * duplicates, wrong passwords and the built-in admin group, and thrown security exceptions for a
 * bad token or a missing permission. The last test needs no server and checks permissions on
 * detached entities.
 */
package com.tordarel.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.tordarel.server.TestServer;
import com.tordarel.server.facade.api.ServerFacade;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.misc.Operation;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.worker.commons.facade.api.Response;

/**
 * Users and groups through the facade: an administrator creates a user, who logs in and
 * changes the password; groups are created and users join them; invalid sessions are refused.
 */
public class UserFacadeTest {

	private final ServerFacade facade = TestServer.facade();

	/**
	 * Returns the user from the response, whose id later calls need, rather than the instance
	 * built here.
	 */
	private User newUser(String admin, String username, String password) {
		User user = new User();
		user.setUsername(username);
		user.setFirstName("Test");
		user.setLastName(username);
		user.setEmail(username + "@example.com");
		Response<User> created = facade.createUser(admin, user, password, "test");
		assertTrue(created.toString(), created.isOk());
		return created.getBean();
	}

	/**
	 * Returns the stored group so it can be passed to membership and delete calls.
	 */
	private UserGroup newGroup(String admin, String code, String name) {
		UserGroup group = new UserGroup();
		group.setCode(code);
		group.setName(name);
		Response<UserGroup> created = facade.createUserGroup(admin, group);
		assertTrue(created.toString(), created.isOk());
		return created.getBean();
	}

	/** A new user (password "pass") who is a member of the groups. */
	private void newMember(String admin, String username, UserGroup... groups) {
		User user = newUser(admin, username, "pass");
		// Groups are attached by a separate update call once the user exists.
		user.setStandardGroups(Arrays.asList(groups));
		assertTrue(facade.updateUser(admin, user).isOk());
	}

	@Test
	public void createdUserLogsInAndChangesOwnPassword() {
		String admin = TestServer.login();
		User user = newUser(admin, "facade-pwd-user", "first-pass");

		// The new user logs in with the password given at creation, and the token then acts as
		// that user.
		String token = facade.login("facade-pwd-user", "first-pass", "test").getBean();
		assertNotNull(token);
		assertEquals("facade-pwd-user", facade.getUser(token).getUsername());

		// a wrong current password is refused, the right one lets the user set a new one
		assertTrue(facade.updateUserPassword(token, user.getId(), "wrong", "second-pass", "test").isError());
		Response<User> changed = facade.updateUserPassword(token, user.getId(), "first-pass", "second-pass", "test");
		assertTrue(changed.toString(), changed.isOk());

		// The old password stops working once the change succeeds.
		assertTrue(facade.login("facade-pwd-user", "first-pass", "test").isError());
		assertTrue(facade.login("facade-pwd-user", "second-pass", "test").isOk());
	}

	/** A user allowed to edit passwords gives the right current password for the own one too. */
	@Test
	public void passwordEditorChangesOwnPasswordOnlyWithTheCurrentOne() {
		String admin = TestServer.login();
		User user = newUser(admin, "facade-pwd-admin", "first-pass");
		// Membership in the built-in admin group grants password editing, yet the current password
		// is still required for the user's own account.
		user.setStandardGroups(Collections.singletonList(facade.findUserGroupByCode("admin").getBean()));
		assertTrue(facade.updateUser(admin, user).isOk());
		String token = facade.login("facade-pwd-admin", "first-pass", "test").getBean();

		assertTrue(facade.updateUserPassword(token, user.getId(), "wrong", "second-pass", "test").isError());
		assertTrue(facade.updateUserPassword(token, user.getId(), "first-pass", "second-pass", "test").isOk());
		assertTrue(facade.login("facade-pwd-admin", "second-pass", "test").isOk());
	}

	@Test
	public void userJoinsCreatedGroup() {
		String admin = TestServer.login();
		UserGroup group = new UserGroup();
		group.setCode("facade-group");
		group.setName("Facade group");
		Response<UserGroup> created = facade.createUserGroup(admin, group);
		assertTrue(created.toString(), created.isOk());
		assertTrue(facade.createUserGroup(admin, group).isError()); // the code is taken

		User user = newUser(admin, "facade-member", "pass");
		// The group from the create response is used, so it carries what the server stored.
		user.setStandardGroups(Collections.singletonList(created.getBean()));
		Response<User> updated = facade.updateUser(admin, user);
		assertTrue(updated.toString(), updated.isOk());

		User stored = facade.getUserByUsername(admin, "facade-member");
		// Membership is read back through a fresh lookup by username.
		assertTrue(stored.getGroupCodes().toString(), stored.getGroupCodes().contains("facade-group"));
	}

	/**
	 * A group saved as the Users and groups page saves it, with its members as the
	 * page lists them (users of the facade's list, not managed by the save), keeps its members.
	 */
	@Test
	public void savedGroupKeepsItsMembers() {
		String admin = TestServer.login();
		UserGroup group = newGroup(admin, "facade-saved-group", "Saved group");
		List<String> members = Arrays.asList("facade-saved-1", "facade-saved-2");
		for (String username : members) {
			newMember(admin, username, group);
		}

		group.setDescription("saved");
		// Members are taken from the facade's user list, as the page shows them, not from the
		// users built above.
		group.setStandardUsers(facade.getUsersList(admin).stream().filter(u -> members.contains(u.getUsername())).collect(Collectors.toList()));
		Response<UserGroup> saved = facade.updateUserGroup(admin, group);
		assertTrue(saved.toString(), saved.isOk());

		for (String username : members) {
			assertTrue(username, facade.getUserByUsername(admin, username).getGroupCodes().contains("facade-saved-group"));
		}
		// Exactly two members means the save neither dropped nor duplicated any.
		assertEquals(2, facade.findUserGroupByCode("facade-saved-group").getBean().getUsers().size());
	}

	/** A group with members is deleted; its members stay, with their other groups. */
	@Test
	public void groupWithMembersIsDeleted() {
		String admin = TestServer.login();
		UserGroup group = newGroup(admin, "facade-deleted-group", "Deleted group");
		UserGroup other = newGroup(admin, "facade-kept-group", "Kept group");
		// The first member also joins a second group, which is checked at the end to survive the
		// deletion.
		newMember(admin, "facade-deleted-1", group, other);
		newMember(admin, "facade-deleted-2", group);
		List<String> members = Arrays.asList("facade-deleted-1", "facade-deleted-2");

		Response<Void> deleted = facade.deleteUserGroup(admin, group);
		assertTrue(deleted.toString(), deleted.isOk());
		// A successful deletion carries a message whose first key names the deletion.
		assertEquals("MSG_GROUP_DELETED", deleted.getMessages().get(0).getMessageKey());
		// Looking up a deleted group gives an error response.
		assertTrue(facade.findUserGroupByCode("facade-deleted-group").isError());
		for (String username : members) {
			assertFalse(username, facade.getUserByUsername(admin, username).getGroupCodes().contains("facade-deleted-group"));
			// Members can still log in with the helper's password.
			assertTrue(username, facade.login(username, "pass", "test").isOk());
		}
		assertTrue(facade.getUserByUsername(admin, "facade-deleted-1").getGroupCodes().contains("facade-kept-group"));
	}

	@Test
	public void duplicateUserAndBuiltInGroupDeletionRefused() {
		String admin = TestServer.login();
		newUser(admin, "facade-dup", "pass");
		User again = new User();
		again.setUsername("facade-dup");
		// A second user with a taken username is refused by an error response, not an exception.
		assertTrue(facade.createUser(admin, again, "pass", "test").isError());

		UserGroup admins = facade.findUserGroupByCode("admin").getBean();
		// Deleting the built-in admin group fails, and the group can still be found afterwards.
		assertTrue(facade.deleteUserGroup(admin, admins).isError());
		assertTrue(facade.findUserGroupByCode("admin").isOk());
	}

	@Test
	public void invalidTokenAndUnprivilegedUserRefused() {
		try {
			// This token was never issued and is refused before any listing.
			facade.getUsersList("no-such-token");
			fail("an invalid session token must be refused");
		} catch (CloverSecurityException expected) {
		}

		String admin = TestServer.login();
		newUser(admin, "facade-plain", "pass");
		String plain = facade.login("facade-plain", "pass", "test").getBean();
		User other = new User();
		other.setUsername("facade-not-created");
		try {
			facade.createUser(plain, other, "pass", "test");
			fail("a user without the user-create permission must be refused");
		} catch (CloverSecurityException expected) {
		}
		// The refused create left no user behind.
		assertFalse(facade.findUserDetailByUsername("facade-not-created").isOk());
	}

	/** a user whose groups are replaced or added to answers with the permissions of the new groups */
	@Test
	public void changedGroupsChangeTheUsersPermissions() {
		// No facade is used here, because the entities work out permissions from their groups in
		// memory.
		UserGroup exporters = new UserGroup();
		exporters.setCode("facade-exporters");
		exporters.addOperationPermission(Operation.server_config_export);
		User user = new User();
		user.setStandardGroups(Arrays.asList(exporters));
		assertTrue(user.hasPermission(Operation.server_config_export));

		// Replacing the groups with an empty list removes the permission, and adding the group
		// back restores it.
		user.setStandardGroups(new ArrayList<>());
		assertFalse(user.hasPermission(Operation.server_config_export));
		user.addStandardGroup(exporters);
		assertTrue(user.hasPermission(Operation.server_config_export));
	}
}
