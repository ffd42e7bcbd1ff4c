/*
 * Supplies the lock type and messages for the lock taken while database schema patches are applied
 * at startup. Waiting for this lock is reported through the initialization logger, as the base
 * locker does.
 */
package com.tordarel.server.dblock;

import com.tordarel.commons.dblocker.DBLock;
import com.tordarel.commons.dblocker.DBLockType;

import java.sql.Connection;

/**
 * DB lock used during DB patching on startup.
 */
public class PatchesDbLocker extends InitDbLocker{

	public PatchesDbLocker(String nodeId, Connection connection) {
		super(nodeId, connection);
	}

	@Override
	protected DBLockType getType() {
		// Picks a lock type other than those of the installers and JGroups lockers, so the
		// messages below speak of locking the system database.
		return DBLockType.DB_PATCHES;
	}

	@Override
	protected String lockLogMessage() {
		return "Locking system database. Database schema patches will be applied.";
	}

	@Override
	protected String unlockLogMessage() {
		return "Unlocking system database.";
	}

	@Override
	protected String waitingLogMessage(DBLock lock) {
		return "System database is locked. Waiting for node '" + lock.getLockedBy() + "' to finish database schema patching.";
	}

	@Override
	protected String unableLockLogMessage() {
		return "Unable to lock system database.";
	}

	@Override
	protected String unableUnlockLogMessage() {
		return "Unable to unlock system database. Server failed to start.";
	}

}
