package com.tordarel.server.security;

import com.tordarel.server.persistent.User;

/**
 * Built-in users that are not stored in the users table. The server acts as SYSTEM_USER (all
 * permissions) and reads as SYSTEM_READ_ONLY_USER; SYSTEM_DUMMY_USER stands in as the owner of
 * records whose owner no longer exists. Their ids are negative, so they never clash with stored
 * users.
 */
public final class SystemUsers {

	public static final String SYSTEM_DOMAIN = "system";

	public static final long SYSTEM_USER_ID = -1L;
	public static final long SYSTEM_READ_ONLY_USER_ID = -2L;
	public static final long SYSTEM_DUMMY_USER_ID = -3L;

	/**
	 * These are single shared instances. A setter called on one of them changes it for every
	 * caller.
	 */
	public static final User SYSTEM_USER = create(SYSTEM_USER_ID, "_system", "System");
	public static final User SYSTEM_READ_ONLY_USER = create(SYSTEM_READ_ONLY_USER_ID, "_system_read_only", "System read-only");
	public static final User SYSTEM_DUMMY_USER = create(SYSTEM_DUMMY_USER_ID, "_unknown", "Unknown user");

	private SystemUsers() {
	}

	private static User create(long id, String username, String name) {
		User user = new User();
		user.setId(id);
		user.setUsername(username);
		user.setDomain(SYSTEM_DOMAIN);
		user.setFirstName(name);
		// The whole display name is held in the first name.
		user.setLastName("");
		user.setDisabled(false);
		user.setLocked(false);
		return user;
	}

	/**
	 * @return true if the user is one of the built-in users (compared by id)
	 */
	public static boolean isSystemUser(User user) {
		// True only for ids -3, -2 and -1, the range from SYSTEM_DUMMY_USER_ID up to zero. Any
		// other negative id is not a built-in user, so a new built-in user must get an id that
		// extends this range, with the lower bound here moved.
		return user != null && user.getId() < 0 && user.getId() >= SYSTEM_DUMMY_USER_ID;
	}

	/**
	 * @return true if the user is the built-in user with all permissions
	 */
	public static boolean isFullSystemUser(User user) {
		return user != null && user.getId() == SYSTEM_USER_ID;
	}
}
