/*
 * Supplies the lock type and messages for the database lock held during JGroups initialization.
 * The inherited locker decides when each message is used, and its waiting notice switches the
 * initialization logger to the waiting-for-lock phase.
 */
package com.tordarel.server.dblock;

import com.tordarel.commons.dblocker.DBLock;
import com.tordarel.commons.dblocker.DBLockType;

import java.sql.Connection;

/**
 * Handles locking for JGroups initialization.
 */
public class JGroupsDbLocker extends InitDbLocker {

	public JGroupsDbLocker(String nodeId, Connection connection) {
		super(nodeId, connection);
	}

	@Override
	protected DBLockType getType() {
		return DBLockType.JGROUPS_INITIALIZATION;
	}

	@Override
	protected String lockLogMessage() {
		return "Obtained lock for JGroups initialization.";
	}

	@Override
	protected String unlockLogMessage() {
		return "Release lock for JGroups initialization.";
	}

	@Override
	protected String waitingLogMessage(DBLock lock) {
		// Names the node that getLockedBy reports for the lock, so a waiting node shows whom it
		// waits on.
		return "Waiting for node '" + lock.getLockedBy() + "' to finish JGroups initialization.";
	}

	@Override
	protected String unableLockLogMessage() {
		return "Unable to obtain lock for JGroups initialization.";
	}

	@Override
	protected String unableUnlockLogMessage() {
		return "Unable to release lock for JGroups initialization. Server failed to start.";
	}

}
