package com.tordarel.server.events.types;

import com.tordarel.server.persistent.User;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Event about a user account locked out (e.g. after too many failed logins) or unlocked again.
 * The user, the lock end and the reason are passed to tasks as additional data.
 */
public class UserLockoutEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 4059988950186391655L;

	public enum UserLockoutEventType {
		/** the account has been locked */
		LOCKED,
		/** the lock of the account has been removed */
		UNLOCKED
	}

	public static final String LOCKED_USER_KEY = "lockedUser";
	public static final String LOCKED_UNTIL_KEY = "lockedUntil";
	public static final String LOCK_REASON_KEY = "lockReason";
	public static final String LOCKOUT_TYPE_KEY = "lockoutType";

	private final User lockedUser;

	private final Date until;

	private final String reason;

	private final UserLockoutEventType type;

	public UserLockoutEvent(User lockedUser, Date until, String reason, UserLockoutEventType type) {
		this.lockedUser = lockedUser;
		this.until = until;
		this.reason = reason;
		this.type = type;
		// The event's user is the locked account itself, not whoever caused the lock.
		setUser(lockedUser);
		if (lockedUser != null) {
			setTriggeredByName(lockedUser.getUsername());
		}
		// LinkedHashMap keeps the four keys in this order and accepts null values, so all four
		// keys are in the map even when the date, reason or type is null.
		Map<String, Object> data = new LinkedHashMap<>();
		data.put(LOCKED_USER_KEY, lockedUser);
		data.put(LOCKED_UNTIL_KEY, until);
		data.put(LOCK_REASON_KEY, reason);
		data.put(LOCKOUT_TYPE_KEY, type);
		addAdditionalData(data);
	}

	public User getLockedUser() {
		return lockedUser;
	}

	public Date getUntil() {
		return until;
	}

	public String getReason() {
		return reason;
	}

	public UserLockoutEventType getType() {
		return type;
	}

	@Override
	public String getSourceDescription() {
		return "User lockout " + type + ": " + (lockedUser != null ? lockedUser.getUsername() : null);
	}
}
