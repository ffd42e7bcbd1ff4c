package com.tordarel.server.installer;

import com.tordarel.server.config.ServerConfiguration;

/**
 * Creates the sandboxes home directory on every start.
 */
public class SandboxesHomeInstaller extends DirectoryInstaller {

	/**
	 * Installation is always required.
	 */
	@Override
	public boolean isInstallationNeccessary() {
		return true;
	}

	/**
	 * It is allowed to create directory before the database connection is
	 * available
	 */
	@Override
	public boolean isInstallationAllowed(ServerConfiguration serverConfiguration) {
		return true;
	}

	@Override
	protected void doInstall() {
		// create sandboxes home directory
		createDirectory(configuration.getProperty("sandboxes.home"));		
	}
	
	@Override
	public String getName() {
		return SandboxesHomeInstaller.class.getSimpleName();
	}

}
