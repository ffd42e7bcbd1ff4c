/*
 * Supplies the lock type and log texts for the database lock taken around installer work at
 * startup. The inherited locker uses them, and its waiting notice moves the initialization logger
 * into the waiting-for-lock phase.
 */
package com.tordarel.server.dblock;

import com.tordarel.commons.dblocker.DBLock;
import com.tordarel.commons.dblocker.DBLockType;

import java.sql.Connection;

public class InstallersDbLocker extends InitDbLocker {

	public InstallersDbLocker(String nodeId, Connection connection) {
		super(nodeId, connection);
	}

	
	@Override
	protected DBLockType getType() {
		// Picks the INSTALLERS lock type, a different constant from those of the JGroups and
		// patches lockers.
		return DBLockType.INSTALLERS;
	}

	@Override
	protected String lockLogMessage() {
		return "Obtained lock for installers.";
	}

	@Override
	protected String unlockLogMessage() {
		return "Release lock for installers.";
	}

	@Override
	protected String waitingLogMessage(DBLock lock) {
		return "Waiting for node '" + lock.getLockedBy() + "' to finish configuration of CloverDX Server.";
	}

	@Override
	protected String unableLockLogMessage() {
		return "Unable to obtain lock for installers.";
	}

	@Override
	protected String unableUnlockLogMessage() {
		return "Unable to release lock for installers. Server failed to start.";
	}

}
