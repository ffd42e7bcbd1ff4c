/*
 * Carries the user account that changed and uses its username as the trigger name. A null user is
 * accepted: it leaves the trigger name unset, and the description then ends in "null".
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.User;

/**
 * Event about a user account created, changed or deleted.
 */
public class UserChangedEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 1659465549292374552L;

	private final User changedUser;

	public UserChangedEvent(User changedUser) {
		this.changedUser = changedUser;
		if (changedUser != null) {
			setTriggeredByName(changedUser.getUsername());
		}
	}

	public User getChangedUser() {
		return changedUser;
	}

	@Override
	public String getSourceDescription() {
		return "User changed: " + (changedUser != null ? changedUser.getUsername() : null);
	}
}
