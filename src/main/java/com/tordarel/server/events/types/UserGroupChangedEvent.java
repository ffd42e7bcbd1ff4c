/*
 * Carries the user group that changed and uses its code as the trigger name. A null group is
 * accepted: it leaves the trigger name unset, and the description then ends with "null".
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.UserGroup;

/**
 * Event about a user group created, changed or deleted.
 */
public class UserGroupChangedEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 1363531071314363164L;

	private final UserGroup changedGroup;

	public UserGroupChangedEvent(UserGroup changedGroup) {
		this.changedGroup = changedGroup;
		if (changedGroup != null) {
			setTriggeredByName(changedGroup.getCode());
		}
	}

	public UserGroup getChangedGroup() {
		return changedGroup;
	}

	@Override
	public String getSourceDescription() {
		return "User group changed: " + (changedGroup != null ? changedGroup.getCode() : null);
	}
}
