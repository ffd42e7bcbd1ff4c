/*
 * Stand-in for the shared commons library's DBLock: one row of the lock table (which lock, which
 * node holds it and since when).
 */
package com.tordarel.commons.dblocker;

import java.util.Date;

public class DBLock {

	private final DBLockType type;
	private final String lockedBy;
	private final Date lockedSince;

	public DBLock(DBLockType type, String lockedBy, Date lockedSince) {
		this.type = type;
		this.lockedBy = lockedBy;
		this.lockedSince = lockedSince;
	}

	public DBLockType getType() {
		return type;
	}

	/** @return id of the node holding the lock, null when free */
	public String getLockedBy() {
		return lockedBy;
	}

	public Date getLockedSince() {
		return lockedSince;
	}

	public boolean isLocked() {
		return lockedBy != null;
	}

	@Override
	public String toString() {
		return type + (lockedBy == null ? " (free)" : " locked by " + lockedBy + " since " + lockedSince);
	}
}
