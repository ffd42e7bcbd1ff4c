package com.tordarel.server.installer;

import com.tordarel.server.config.ServerConfiguration;

/**
 * Workspace home directory installer. It is installed on all nodes on each launch.
 * 
 */
public class WorkspaceDirectoryInstaller extends DirectoryInstaller {

    @Override
    public boolean isInstallationNeccessary() {
        return true;
    }

    @Override
    public boolean isInstallationAllowed(ServerConfiguration serverConfiguration) {
        // installation on all nodes
        return true;
    }

    @Override
    protected void doInstall() {
        createDirectory(configuration.getProperty("workspaces.home"));
    }

	@Override
	public String getName() {
		// The name also forms the property key installer.<name>.enabled, though this class
		// overrides the check to always allow.
		return WorkspaceDirectoryInstaller.class.getSimpleName();
	}
}
