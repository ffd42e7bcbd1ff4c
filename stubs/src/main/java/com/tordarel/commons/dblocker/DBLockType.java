/*
 * Stand-in for the shared commons library's DBLockType: the named locks kept in the system
 * database's lock table.
 */
package com.tordarel.commons.dblocker;

public enum DBLockType {
	DB_PATCHES, INSTALLERS, JGROUPS_INITIALIZATION
}
