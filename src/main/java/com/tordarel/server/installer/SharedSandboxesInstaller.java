/*
 * Runs only on the first start with an empty database and turns each eligible entry of the
 * configured sandboxes home into a shared sandbox. The new sandbox is owned by the configured
 * admin user and grants read, write and execute to the all-users group. Entries are skipped if
 * they are not directories, are hidden, or are the libraries or workspaces home. When the
 * sandboxes home is the same folder as one of those homes, entries that are libraries or
 * workspaces are skipped too. Codes that already exist are left untouched, and the first failed
 * creation stops the scan with an exception.
 */
package com.tordarel.server.installer;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Shared sandboxes installer takes all directories in the home directory of the shared sandboxes
 * and registers them as sandboxes to the clover server.
 */
public class SharedSandboxesInstaller extends SandboxInstaller {

    private static Logger log = Logger.getLogger(SharedSandboxesInstaller.class);
    
    @Override
    public String getName() {
        return "SharedSandboxesInstaller";
    }

    @Override
    public boolean isInstallationNeccessary() {
        return this.isFirstStartOnTheEmptyDatabase();
    }

    @Override
    public void doInstall() {
    	String sandboxesHomeProperty = configuration.getProperty("sandboxes.home");
    	// Each home property may contain placeholders and is resolved before being turned into a
    	// File.
    	String sandboxesHome = propertyResolverHelper.resolveAllPlaceholders(sandboxesHomeProperty);
    	
    	String librariesHomeProperty = configuration.getProperty("libraries.home");
    	String librariesHome = propertyResolverHelper.resolveAllPlaceholders(librariesHomeProperty);
    	
    	String workspacesHomeProperty = configuration.getProperty("workspaces.home");
    	String workspacesHome = propertyResolverHelper.resolveAllPlaceholders(workspacesHomeProperty);
    	
    	// A blank home means there is nothing to scan, so the method returns quietly; a non-blank
    	// value that is not a directory throws below.
    	if (UnicodeBlanks.isBlank(sandboxesHome)) {
    		// ignore
    		return;
    	}
    	
    	File sandboxesDir = new File(sandboxesHome);
    	File librariesDir = new File(librariesHome);
    	File workspacesDir = new File(workspacesHome);
    	
    	// Only when libraries or workspaces share the sandboxes home are subfolders probed for
    	// library.json or workspace markers.
    	boolean sandboxesAreLocatedInLibrariesHome = isSameFile(sandboxesDir, librariesDir);
    	boolean sandboxesAreLocatedInWorkspacesHome = isSameFile(sandboxesDir, workspacesDir);
    	
    	if (!sandboxesDir.isDirectory()) {
    		throw new IllegalStateException("'"+sandboxesDir.getAbsolutePath()+"' is not a directory");
    	}
    	
    	// File.list returns names in no guaranteed order, so sandboxes are created in an
    	// unspecified order.
    	String[] list = sandboxesDir.list();
    	// The owner is looked up once, by the admin username from the installer properties, and
    	// reused for every new sandbox.
    	User owner = persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));
        for (String code : list) {
        	File sandboxDirectory = new File(sandboxesDir, code);
        	
        	if (!sandboxDirectory.isDirectory()) {
        		log.info("Skipping "+sandboxDirectory+". It is not a directory.");
        		continue;
        	}
        	if (sandboxDirectory.isHidden()) {
        		log.info("Skipping "+sandboxDirectory+". It is a hidden directory.");
        		continue;
        	}
        	// Compared by canonical path: with sandboxes home /data/sb and libraries home
        	// /data/sb/libs, the child "libs" is skipped.
        	if (isSameCanonicalPath(librariesDir, sandboxDirectory)) {
        		log.info("Skipping "+sandboxDirectory+". It is a library home.");
        		continue;
        	}
        	if (sandboxesAreLocatedInLibrariesHome && hasLibraryJson(sandboxDirectory)) {
        		log.info("Skipping "+sandboxDirectory+". It is a library. It contains library.json file.");
        		continue;
        	}
        	if (WorkspaceInstaller.isSameFile(workspacesDir, sandboxDirectory)) {
        		log.info("Skipping "+sandboxDirectory+". It is a workspaces home.");
        		continue;
        	}
        	if (sandboxesAreLocatedInWorkspacesHome && WorkspaceInstaller.isWorkspaceDirectory(sandboxDirectory)) {
        		log.info("Skipping "+sandboxDirectory+". It is a workspace.");
        		continue;
        	}
        	
            // A directory whose name matches an existing sandbox code is left as it is.
            Sandbox sandbox = sandboxManager.getCachedSandboxByCode(code);
            
            if (sandbox == null) {
            	sandbox = new Sandbox();
            	sandbox.setDistributionType(getDistributionType());
            	sandbox.setCode(code);
            	sandbox.setName(code);
            	sandbox.setOwner(owner);
                // The default root path is derived from the record, so the code must already be
                // set.
                sandbox.setRootPath(Sandbox.createDefaultRootPath(sandbox));
                
            	// grant read, write and execute permission to the all-users group
        		UserGroup usersGroup = security.getAllUsersGroup();
                sandbox.addPermission(SandboxPermission.create(sandbox, usersGroup, SandboxPermission.PermissionType.read));
                sandbox.addPermission(SandboxPermission.create(sandbox, usersGroup, SandboxPermission.PermissionType.write));
                sandbox.addPermission(SandboxPermission.create(sandbox, usersGroup, SandboxPermission.PermissionType.execute));
                
                // A failed response aborts the remaining entries by throwing, while sandboxes
                // created earlier in the loop stay in place.
                Response<Sandbox> createSandboxResponse = createSandbox(sandbox, false);
                if (!createSandboxResponse.isOk()) {
                	String message = "Could not create sandbox " + sandbox + " " + createSandboxResponse;
               		throw new CloverServerException(message);
                }
                log.info("Shared sandbox "+code+" created");
            }
        }
    }

	/**
	 * Files.isSameFile throws when a path does not exist; absolute paths are compared instead in
	 * that case.
	 */
	private static boolean isSameFile(File file, File other) {
		try {
			return Files.isSameFile(file.toPath(), other.toPath());
		} catch (IOException e) {
			// fall back to comparing absolute paths
			return file.getAbsoluteFile().equals(other.getAbsoluteFile());
		}
	}

	/**
	 * Called only on entries already known to be directories, and matches the exact file name.
	 */
	private boolean hasLibraryJson(File file) {
		return Arrays.stream(file.list()).anyMatch(name -> "library.json".equals(name));
	}

	/**
	 * Returns false when either path cannot be canonicalized, so an unresolvable path never counts
	 * as a match.
	 */
	private boolean isSameCanonicalPath(File f1, File f2) {
		String c1 = null;
		try {
			c1 = f1.getCanonicalPath();
		} catch (IOException e) {
		}
		String c2 = null;
		try {
			c2 = f2.getCanonicalPath();
		} catch (IOException e) {
		}
		return c1 != null && c2 != null && c1.equals(c2);
	}

	/**
	 * Gets the distribution type.
	 *
	 * @return the distribution type
	 */
	@Override
	protected Sandbox.DistributionType getDistributionType() {
		return Sandbox.DistributionType.shared;
	}

}
