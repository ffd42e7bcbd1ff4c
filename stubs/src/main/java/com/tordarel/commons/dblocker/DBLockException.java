/*
 * Stand-in for the shared commons library's DBLockException: a database lock could not be taken
 * or released.
 */
package com.tordarel.commons.dblocker;

public class DBLockException extends Exception {

	private static final long serialVersionUID = 1L;

	public DBLockException(String message) {
		super(message);
	}

	public DBLockException(String message, Throwable cause) {
		super(message, cause);
	}
}
