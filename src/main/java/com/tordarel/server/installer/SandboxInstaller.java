/*
 * Creates or extends sandboxes from server configuration. For an installer name N, it reads
 * installer.N.root, the comma-separated codes in installer.N.names and the optional
 * installer.N.subdirectories, and stops quietly if root or names is missing. For each code, it
 * makes a directory under the root. It then either builds a new sandbox owned by the admin, with
 * read, write and execute for all users, or copies the cached one; in both cases it adds a
 * location for this node and saves the result. Subclasses supply the distribution type and name.
 * Failures are logged per code, so the loop continues.
 */
package com.tordarel.server.installer;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxLocation;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetel.util.string.StringUtils;

public abstract class SandboxInstaller extends AbstractInstaller {
    static Logger log = Logger.getLogger(SandboxInstaller.class);
    
    protected abstract Sandbox.DistributionType getDistributionType();

    @Override
    protected void doInstall() {
        String root = configuration.getProperty("installer." + getName() + ".root");
        if (root == null) return;
        File rootDir = new File(root);
        String names = configuration.getProperty("installer." + getName() + ".names");
        if (names == null) return;
        String[] sandboxCodes = names.split(",");
        names = configuration.getProperty("installer." + getName() + ".subdirectories");
        String[] subdirectories = names == null ? new String[0] : names.split(",");
        // Each code is trimmed and has placeholders replaced from the server properties before it
        // names both the directory and the sandbox.
        for (String code: sandboxCodes) {
            // replace property placeholders
            code = StringUtils.replaceVariables(code.trim(), configuration.getProperties());

            // create sandbox directory
            File dir = new File(rootDir, code);
            // mkdirs returns false when the directory already exists, not only on failure. A code
            // whose directory is already present is therefore skipped with a warning, and its
            // sandbox is neither created nor updated.
            if (!dir.mkdirs()) {
                log.warn("Cannot create sandbox directory "+dir.getAbsolutePath());
                continue;
            }
            
            // create subdirectories
            for (String subdir: subdirectories) {
                File f = new File(dir, subdir.trim());
                // A subdirectory that cannot be made is only logged; the sandbox is still
                // processed.
                if (!f.mkdir()) {
                    log.warn("Cannot create sandbox subdirectory"+f.getAbsolutePath());
                }
            }
            
            Sandbox sb = sandboxManager.getCachedSandboxByCode(code);
            boolean createNewSandbox = sb == null;
            
            if (createNewSandbox) {
                User adminUser = persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));
                sb = new Sandbox();
                sb.setDistributionType(getDistributionType());
                sb.setCode(code);
                sb.setName(code);
                sb.setOwner(adminUser);
                UserGroup allUsers = security.getAllUsersGroup();
                // set permissions
                sb.addPermission(SandboxPermission.create(sb, allUsers, SandboxPermission.PermissionType.read));
                sb.addPermission(SandboxPermission.create(sb, allUsers, SandboxPermission.PermissionType.write));
                sb.addPermission(SandboxPermission.create(sb, allUsers, SandboxPermission.PermissionType.execute));
            } else {
                // work on a copy of the cached sandbox
                sb = sb.createCopy();
            }
            
            // The location is added in both branches, so a new sandbox is created already holding
            // this node's location.
            addSandboxLocation(dir, sb);

            if (!createNewSandbox) {
                try {
                    Response<Sandbox> res = sandboxManager.updateSandbox(sb);
                    if (res.getType() != Response.ResponseType.ok) {
                        for (Message m: res.getErrorMessages()) {
                            log.error(getName()+" Can't update sandbox "+sb+": "+m);
                        }
                    } else {
                        // Only a successful update is recorded for postInstall, which then
                        // propagates it to other nodes.
                        sandboxUpdated(sb);
                        log.info(getName()+" New location added to sandbox "+code);
                    }
                } catch (Exception e) {
                    log.error(getName()+" Can't update sandbox "+sb, e);
                }
            } else {
                try {
                    // createSandbox throws on an error response and records the sandbox for
                    // postInstall on success. The catch below turns the throw into a log entry, so
                    // the remaining codes still run.
                    Response<Sandbox> res = createSandbox(sb, true);
                    if (res.getType() != Response.ResponseType.ok) {
                        for (Message m: res.getErrorMessages()) {
                            log.error(getName()+" Can't create sandbox "+sb+": "+m);
                        }
                    } else {
                        log.info(getName()+" Sandbox "+code+" created");
                    }
                } catch (Exception e) {
                    log.error(getName()+" Can't create sandbox "+sb, e);
                }
            }
            
            
        }
    }

	/**
	 * The location code joins a fixed prefix, the sandbox name and the node id; for example, name
	 * demo on node node1 gives _locdemonode1. The root path is the directory's absolute path.
	 */
	protected void addSandboxLocation(File dir, Sandbox sb) {
		SandboxLocation sl = new SandboxLocation();
		sl.setNodeId(clusterInfoGatherer.getNodeId());
		// generate location code from sandbox name and node id
		sl.setCode("_loc" + sb.getName()+clusterInfoGatherer.getNodeId());
		sl.setRootPath(dir.getAbsolutePath());
		sb.addLocation(sl);
	}
}
