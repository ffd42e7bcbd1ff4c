package com.tordarel.server.security;

import java.io.Serializable;
import java.util.Date;

/**
 * One recent call of a server facade method by a logged-in user, kept in memory for the
 * monitoring pages (who did what, from where, when).
 */
public class UserAccess implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long userId;
	private final String username;
	private final String clientInfo;
	private final String nodeId;
	private Date accessTime;
	private String method;

	public UserAccess(long userId, String username, String clientInfo, String nodeId) {
		this.userId = userId;
		this.username = username;
		this.clientInfo = clientInfo;
		this.nodeId = nodeId;
		// The access time starts as the construction time until setAccessTime replaces it.
		this.accessTime = new Date();
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	/** @return the client address or description given at login */
	public String getClientInfo() {
		return clientInfo;
	}

	public String getNodeId() {
		return nodeId;
	}

	public Date getAccessTime() {
		// Date is mutable, so both the getter and setter copy it. A caller changing its Date
		// object never alters the recorded time.
		return accessTime == null ? null : new Date(accessTime.getTime());
	}

	public void setAccessTime(Date accessTime) {
		this.accessTime = accessTime == null ? null : new Date(accessTime.getTime());
	}

	/** @return name of the facade method called */
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/** @return a copy with the same user, client, node, time and method */
	public UserAccess copy() {
		// The constructor stamps the current time, so the time must be set afterwards to keep the
		// original.
		UserAccess copy = new UserAccess(userId, username, clientInfo, nodeId);
		copy.setAccessTime(accessTime);
		copy.setMethod(method);
		return copy;
	}

	@Override
	public String toString() {
		// An unset method or time prints as "null".
		return username + "@" + clientInfo + " " + method + " " + accessTime;
	}
}
