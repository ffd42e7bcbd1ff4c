/*
 * On the first start on an empty database, registers existing workspace folders as sandboxes. It
 * resolves workspaces.home and requires it to be a directory. For each visible child directory
 * holding a workspace.wrangler entry, it creates a workspace-type sandbox owned by the admin user,
 * unless a sandbox with that code is already cached. It replaces SandboxInstaller's
 * configuration-driven doInstall entirely.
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

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

public class WorkspaceInstaller extends SandboxInstaller {

    private static Logger log = Logger.getLogger(WorkspaceInstaller.class); 

    @Override
    protected Sandbox.DistributionType getDistributionType() {
        return Sandbox.DistributionType.workspace;
    }

    @Override
    public String getName() {
        return "WorkspaceInstaller";
    }

    @Override
    public boolean isInstallationNeccessary() {
        return isFirstStartOnTheEmptyDatabase();
    }

    @Override
    public void doInstall() {
        String workspacePath = configuration.getProperty("workspaces.home");
        String workspacePathResolved = propertyResolverHelper.resolveAllPlaceholders(workspacePath);
        // A blank or unset home path means there is nothing to scan, so the install ends quietly.
        // A path that is set but is not a directory is an error.
        if (UnicodeBlanks.isBlank(workspacePathResolved)) {
            return;
        }

        File workspaceHomesParentDir = new File(workspacePathResolved);
        
        if (!workspaceHomesParentDir.isDirectory()) {
            throw new IllegalStateException("'" + workspaceHomesParentDir.getAbsolutePath() + "' is not a directory");
        }

        User admin = persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));

        // Each child name is used directly as the sandbox code and name; for example, a folder
        // named sales gives code sales.
        String[] subdirs = workspaceHomesParentDir.list();
        for (String wsCode: subdirs) {
            File dir = new File(workspaceHomesParentDir, wsCode);
            if (!isWorkspaceDirectory(dir)) {
                log.info("Skipping " + dir + ". It is not a workspace.");
                continue;
            }
            // The workspace test runs first, so a hidden folder is logged as hidden only when it
            // also holds the marker entry.
            if (dir.isHidden()) {
                log.info("Skipping " + dir + ". It is a hidden file or directory.");
                continue;
            }

            Sandbox sandbox = sandboxManager.getCachedSandboxByCode(wsCode);

            // An existing sandbox with the same code is left untouched; nothing is updated.
            if(sandbox == null){
            	createWorkspaceSandbox(wsCode,admin);
            	
            }
             
        }
    }

    private Sandbox createWorkspaceSandbox(String wsCode, User admin) {

        Sandbox sandbox = new Sandbox();

        sandbox.setDistributionType(getDistributionType());
		sandbox.setCode(wsCode);

		sandbox.setName(wsCode);
		sandbox.setOwner(admin);

        // Unlike SandboxInstaller, no location is added. The root path is derived from the sandbox
        // after its code and name are set.
        sandbox.setRootPath(Sandbox.createDefaultRootPath(sandbox));

        UserGroup allUsers = security.getAllUsersGroup();

        // set permissions
        sandbox.addPermission(SandboxPermission.create(sandbox, allUsers, SandboxPermission.PermissionType.read));
        sandbox.addPermission(SandboxPermission.create(sandbox, allUsers, SandboxPermission.PermissionType.write));
        sandbox.addPermission(SandboxPermission.create(sandbox, allUsers, SandboxPermission.PermissionType.execute));

        // Passed with isCopy false. An error response already throws inside createSandbox, and any
        // other non-ok response throws here, so one failing workspace stops the remaining ones.
        Response<Sandbox> res = createSandbox(sandbox, false);
        
        if (res.isOk()) {
            log.info("Workspace " + wsCode + " created");
        } else {
            throw new CloverServerException("Could not create Workspace " + sandbox + " " + res);
        }
		return sandbox;
    }

    /**
     * Compares canonical paths, so different spellings of one location match. If either path
     * cannot be resolved, the files count as different.
     */
    static boolean isSameFile(File f1, File f2) {
        String s1 = null;
        try {
            s1 = f1.getCanonicalPath();
        } catch (IOException e) {/*IGNORE*/}
        String s2 = null;
        try {
            s2 = f2.getCanonicalPath();
        } catch (IOException e) {/*IGNORE*/}
        return s1 != null && s2 != null && s1.equals(s2);
    }
    
    /**
     * A directory counts as a workspace only when it directly contains a workspace.wrangler entry;
     * a non-directory never does.
     */
    static boolean isWorkspaceDirectory(File dir) {
        if (!dir.isDirectory()) return false;
        if (new File(dir, "workspace.wrangler").exists()) return true;
        return false;
    }
}
