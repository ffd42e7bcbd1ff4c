/*
 * A server exception thrown with a message and an existing Lock, so handlers can inspect that lock
 * through getExistingLock.
 */
package com.tordarel.server.facade.api.exceptions;

import com.tordarel.server.cluster.synchronizer.Lock;

public class ServerResourceLockedException extends CloverServerException {

	private static final long serialVersionUID = -4086215282973425245L;
	
	private Lock existingLock;

	/**
	 * @param message
	 * @param existingLock
	 */
	public ServerResourceLockedException(String message, Lock existingLock) {
		super(message);
		this.existingLock = existingLock;
	}

	/**
	 * @return the existingLock
	 */
	public Lock getExistingLock() {
		return existingLock;
	}
}
