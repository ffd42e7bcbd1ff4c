package com.tordarel.server.security;

/**
 * Licence features that limit the number of users of a module. The licence feature is the
 * server package name followed by "." and the constant's name.
 */
public enum LicenseMaxUserCounts {

	/**
	 * Constant names are part of licence feature names; renaming one changes the feature looked
	 * up.
	 */
	maxWranglerUsers,
	maxDataManagerUsers
}
