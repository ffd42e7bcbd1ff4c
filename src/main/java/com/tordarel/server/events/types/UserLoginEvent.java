/*
 * Records one login, logout or failed login for a user name, together with its date. It adds the
 * name and the type as extra properties on top of those the base event already provides.
 */
package com.tordarel.server.events.types;

import java.util.Date;
import java.util.Properties;

/**
 * Event about a user login or logout.
 */
public class UserLoginEvent extends AbstractServerEvent {

	private static final long serialVersionUID = 5312155026858284563L;

	public enum UserLoginEventType {
		LOGIN, LOGOUT, LOGIN_FAILED
	}

	public static final String EVENT_USERNAME = "EVENT_USERNAME";
	public static final String EVENT_LOGIN_TYPE = "EVENT_LOGIN_TYPE";

	private final String username;

	private final Date loginDate;

	private final UserLoginEventType type;

	public UserLoginEvent(String username, Date loginDate, UserLoginEventType type) {
		this.username = username;
		this.loginDate = loginDate;
		this.type = type;
		// The user name is also handed to the base event as the name of whoever triggered it.
		setTriggeredByName(username);
	}

	public String getUsername() {
		return username;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public UserLoginEventType getType() {
		return type;
	}

	@Override
	public Properties getProperties() {
		Properties props = super.getProperties();
		// Properties is a Hashtable and rejects null values, so each entry is added only when its
		// field is set. For example, a LOGOUT with a null username yields only
		// EVENT_LOGIN_TYPE=LOGOUT.
		if (username != null) {
			props.setProperty(EVENT_USERNAME, username);
		}
		if (type != null) {
			props.setProperty(EVENT_LOGIN_TYPE, type.name());
		}
		return props;
	}

	@Override
	public String getSourceDescription() {
		return "User " + type + ": " + username;
	}
}
