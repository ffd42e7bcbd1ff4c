package com.tordarel.server.dblock;

import com.tordarel.commons.dblocker.DBLocker;
import com.tordarel.server.init.InitPhase;
import com.tordarel.server.init.InitializationLogger;

import java.sql.Connection;

/**
 * Base class for implementation of database locks, which are used during initialization
 * of CloverDX Server.
 */
public abstract class InitDbLocker extends DBLocker {

	public InitDbLocker(String nodeId, Connection connection) {
		super(nodeId, connection);
	}

	/**
	 * Every init lock reports its wait through the initialization logger, so startup shows the
	 * WAITING_FOR_LOCK phase with the lock-specific message instead of appearing stuck.
	 */
	@Override
	protected void notifyWaitingForLock(String waitingMessage) {
		InitializationLogger.getInstance().switchPhase(InitPhase.WAITING_FOR_LOCK, waitingMessage);
	}
}
