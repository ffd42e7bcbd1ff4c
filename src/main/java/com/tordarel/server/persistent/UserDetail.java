package com.tordarel.server.persistent;

import java.io.Serializable;
import java.util.Date;

/**
 * A user with what the user list shows next to the user: the number of the user's open sessions
 * and the time of the latest login. Assembled by the facade, not an entity.
 */
public class UserDetail implements Serializable {

	private static final long serialVersionUID = -3370187546330297717L;

	/**
	 * The session count is fixed at construction and does not follow later changes.
	 */
	private final User user;
	private final int activeSessions;
	private final Date lastLogin;

	public UserDetail(User user, int activeSessions, Date lastLogin) {
		this.user = user;
		this.activeSessions = activeSessions;
		this.lastLogin = lastLogin;
	}

	public User getUser() {
		return user;
	}

	public int getActiveSessions() {
		return activeSessions;
	}

	/**
	 * @return time of the latest login, null when not known
	 */
	public Date getLastLogin() {
		return lastLogin;
	}

	@Override
	public String toString() {
		// A detail without a user prints as "UserDetail#null#0" when it has no sessions.
		return "UserDetail#" + (user == null ? null : user.getUsername()) + "#" + activeSessions;
	}
}
