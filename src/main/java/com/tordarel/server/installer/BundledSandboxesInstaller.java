/*
 * Installs the sandboxes bundled in the web application under /WEB-INF/sandboxes, on the first
 * start against an empty database. doInstall lists the subdirectories there and keeps those whose
 * directory name is among getBundledSandboxCodes and has no cached sandbox yet. For each one it
 * builds a shared Sandbox owned by the admin user, with read, write and execute for the default
 * user group. It then copies the files into the sandbox root and registers the sandbox through the
 * inherited createSandbox(sandbox, true). getSandboxDirectory decides where files land when no
 * target path is given.
 */
package com.tordarel.server.installer;

import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.web.util.WebUtils;

public class BundledSandboxesInstaller extends SandboxInstaller {
	
	private static Logger log = Logger.getLogger(BundledSandboxesInstaller.class);
	
	static final String BUNDLED_SANDBOXES_INSTALLER_NAME = "BundledSandboxesInstaller";

	@Override
	public String getName() {
		return BUNDLED_SANDBOXES_INSTALLER_NAME;
	}

	@Override
	public boolean isInstallationNeccessary() {
		return isFirstStartOnTheEmptyDatabase();
	}

	@Override
	protected void doInstall() {
		// Owner and group are looked up before any sandbox is processed. If either is missing, a
		// NullPointerException with a message is thrown and no sandbox is installed.
		User owner = getAdminUser();
		UserGroup group = getRequiredUserGroup();
		
		// getResourcePaths returns null when nothing lies under the path, so there is nothing to
		// install. Subdirectory entries end with a slash, which the loop uses to skip plain files.
		Set<?> paths = servletContext.getResourcePaths("/WEB-INF/sandboxes");
		if (paths == null)
			return;
		Set<String> bundledSandboxCodes = getBundledSandboxCodes();
		for(Object path : paths) {
			String sandboxWarPath = (String) path;
			if (!sandboxWarPath.endsWith("/"))
				continue;
			// Dropping the trailing slash lets getFilename return the last path segment:
			// /WEB-INF/sandboxes/Demo/ becomes /WEB-INF/sandboxes/Demo, with code Demo.
			sandboxWarPath = sandboxWarPath.substring(0, sandboxWarPath.length() - 1);
			Resource sandboxResource = applicationContext.getResource(sandboxWarPath);
			String sandboxCode = sandboxResource.getFilename();
			if (bundledSandboxCodes.contains(sandboxCode)) {
				// A sandbox already cached under the same code is left as it is and only logged.
				if (sandboxManager.getCachedSandboxByCode(sandboxCode) == null)
					installSandbox(sandboxWarPath, sandboxCode, owner, group);
				else
					log.info("Sandbox " + sandboxCode + " already exists. Skipping installation.");
			}
		}
	}

	protected UserGroup getRequiredUserGroup() {
		UserGroup group = security.getDefaultUserGroup();
		if (group == null)
			throw new NullPointerException("Required user group not found.");
		return group;
	}
	
	protected User getAdminUser() {
		User owner = persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));
		if (owner == null)
			throw new NullPointerException("Required admin user not found.");
		return owner;
	}
	
	private Sandbox installSandbox(String sourcePath, String sandboxName, User owner, UserGroup group) {
		Sandbox sandbox = createSandbox(sandboxName, owner, group);
		
		String rootPath = sandbox.getRootPath();
		// Placeholders in the default root path are resolved before copying, so files are written
		// to the concrete directory.
		rootPath = propertyResolverHelper.resolveAllPlaceholders(rootPath);
		rootPath = copySandboxContent(sourcePath, rootPath, sandboxName);

		return createSandbox(sandbox, true).getBean();
	}

	protected Sandbox createSandbox(String sandboxName, User owner, UserGroup group) {
		Sandbox sandbox = new Sandbox();
		sandbox.setCode(sandboxName);
		sandbox.setName(sandboxName);
		sandbox.setOwner(owner);
		sandbox.addPermission(SandboxPermission.create(sandbox, group, SandboxPermission.PermissionType.read));
		sandbox.addPermission(SandboxPermission.create(sandbox, group, SandboxPermission.PermissionType.write));
		sandbox.addPermission(SandboxPermission.create(sandbox, group, SandboxPermission.PermissionType.execute));
		sandbox.setDistributionType(Sandbox.DistributionType.shared);
		
		// This call comes last, so the code, owner, permissions and distribution type are already
		// set on the sandbox it receives.
		String rootPath = Storage.createDefaultRootPath(sandbox);
		sandbox.setRootPath(rootPath);
		return sandbox;
	}
	
	/**
	 * Copy content of the sandbox at the target path. 
	 * 
	 * @param sourcePath codeplace to copy from. Can be war path or file path 
	 * @param targetPath expected codeplace of the sandbox, NULL means autoselect
	 * @param sandboxName name of the sandbox 
	 * @return final codeplace of the sandox
	 */
	protected String copySandboxContent(String sourcePath, String targetPath, String sandboxName) {
		String finalPlace = null;
		
		// if sandbox is contained in application war
		if (sourcePath.startsWith("/WEB-INF")) {
			sourcePath = configuration.modifyInternalPathValue(sourcePath);
			Resource sourceResource = applicationContext.getResource(sourcePath);
			if (sourceResource.exists()) {
				try {
					// Resource.getFile throws FileNotFoundException when the resource exists only
					// inside a packed archive; the inner handler then copies it out instead. Any
					// other IOException reaches the outer handler and leaves the result null.
					try {
						File dir = sourceResource.getFile();
						File sandboxParentDir = null;
						if(targetPath != null) {
							sandboxParentDir = getSandboxDirectory(targetPath, sandboxName);
							log.info("Copy content of sandbox " + sandboxName + " from " + sourcePath + " to " + targetPath);
							Utils.copyWarResourceToDirectory(servletContext, applicationContext, sourcePath, sandboxParentDir);
							finalPlace = targetPath;
						} else {
							// With no target and an unpacked resource, nothing is copied, and the
							// sandbox stays in place at the resource's canonical path.
							finalPlace = dir.getCanonicalPath();
						}
					} catch (FileNotFoundException e) {
						log.info("Resource \"" + sourcePath + "\" is probably packed in the application archive");
						// For a packed resource with a null target, getSandboxDirectory picks a
						// temp location.
						File sandboxParentDir = getSandboxDirectory(targetPath, sandboxName);
						Utils.copyWarResourceToDirectory(servletContext, applicationContext, sourcePath, sandboxParentDir);
						finalPlace = sandboxParentDir.getCanonicalPath();
						log.info("WAR Sandbox unpacked into:" + finalPlace);
					}
				} catch (IOException e) {
					log.error("Cannot read file/resource " + sourcePath, e);
				}
			} else {
				log.error("Resource \"" + sourcePath + "\" doesnt exist! Cannot init sandbox " + sandboxName);
			}
		} else {
			
			// Plain file paths are copied with commons-io. This branch never assigns finalPlace,
			// so it returns null.
			File sourceDir = new File(sourcePath);
			File targetDir = getSandboxDirectory(targetPath, sandboxName);
			
			try {
				// Copies the content of the source directory directly into the target.
				FileUtils.copyDirectory(sourceDir, targetDir); 
			} catch (IOException e) {
				log.error("Cannot create default sandbox \"" + targetDir + "\" !" + e.getMessage(), e);
			}
		}
		
		return finalPlace;
	}

	/**
	 * A null target resolves to sandboxes/<name> under Utils.getTempDirectory, or under the
	 * servlet container's temp directory when that is null. For example, /tmp with Demo gives
	 * /tmp/sandboxes/Demo. mkdirs runs in both cases, and its result is not checked.
	 */
	protected File getSandboxDirectory(String targetPath, String sandboxName) {
		File targetDir;
		if(targetPath == null) {
			String tmpPath = Utils.getTempDirectory();
			File tmp = null;
			if(tmpPath == null) {
				tmp = WebUtils.getTempDir(servletContext); // servlet's tmp
			} else {
				tmp = new File(tmpPath);
			}
			targetDir = new File(tmp,"sandboxes/" + sandboxName);
		} else {
			targetDir = new File(targetPath);
		}
		targetDir.mkdirs();
		return targetDir;
	}

	/**
	 * Matches the shared type that createSandbox sets on each bundled sandbox.
	 */
	@Override
	protected Sandbox.DistributionType getDistributionType() {
		return Sandbox.DistributionType.shared;
	}
}
