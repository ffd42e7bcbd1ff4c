/*
 * Creates shared sandboxes and seeds their content, either from web application resources under
 * /WEB-INF or from a plain directory. Callers get a SandboxBuilder from createBuilder, set its
 * options and call install. install builds a default record, attaches group permissions, copies
 * content into the resolved root path, and then hands the record to the sandbox manager. The
 * builder reads collaborators that the container injects through the setters at the end, so
 * install can only run after injection. Failures come back as messages on the returned Response
 * instead of being thrown.
 */
package com.tordarel.server.installer;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.Storage;
import com.tordarel.server.persistent.User;
import com.tordarel.server.persistent.UserGroup;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.util.WebUtils;

public class SandboxInstallationSupport implements ApplicationContextAware, ServletContextAware {

	private static Logger log = Logger.getLogger(SandboxInstallationSupport.class);
	
	protected ServletContext servletContext;
	protected ApplicationContext applicationContext;
	protected PropertyResolverHelper propertyResolver;
	protected SandboxManager2 sandboxManager;
	protected SecurityService security;
	protected ServerConfiguration configuration;
	
	/**
	 * Non-static inner class, so each builder uses the enclosing instance's injected manager,
	 * security service, resolver and configuration; its private constructor leaves createBuilder
	 * as the only way in.
	 */
	public class SandboxBuilder {
		
		private static final String REQUIRED_USER_GROUP_NOT_FOUND_MSG = "MSG_REQUIRED_USER_GROUP_NOT_FOUND";
		private static final String SANDBOX_CANNOT_CREATE_MSG = "MSG_SANDBOX_CANNOT_CREATE";
		private static final String SANDBOX_EXISTS_MSG = "MSG_SANDBOX_EXISTS";
		
		private String sourcePath;
		private String sandboxCode;
		private User owner;
		private UserGroup group;
		/**
		 * When true, install overwrites sourcePath with the bundled location, so this flag wins
		 * over setSourcePath.
		 */
		private boolean bundledSandbox;
		private boolean allGroupPermission;
		
		private SandboxBuilder(String sandboxCode, User owner) {
			this.sandboxCode = sandboxCode;
			this.owner = owner;
		}
		
		public SandboxBuilder setSourcePath(String sourcePath) {
			this.sourcePath = sourcePath;
			return this;
		}
		
		public SandboxBuilder setGroup(UserGroup group) {
			this.group = group;
			return this;
		}
		
		public SandboxBuilder setBundledSandbox(boolean bundled) {
			this.bundledSandbox = bundled;
			return this;
		}
		
		public SandboxBuilder addAllGroupPermission(boolean addPerm) {
			this.allGroupPermission = addPerm;
			return this;
		}

		/**
		 * If a sandbox with this code already exists, the Response carries an error message and
		 * that sandbox as its bean, and nothing is copied or created. Otherwise the steps run in a
		 * fixed order: default record, permissions, content copy, then persistence, so files are
		 * on disk before the manager creates the sandbox. Any exception becomes a cannot-create
		 * message with the code as parameter.
		 */
		public Response<Sandbox> install() {
			Response<Sandbox> result = new Response<Sandbox>();
			try {
				Sandbox sandbox = sandboxManager.getCachedSandboxByCode(sandboxCode);
				if (sandbox != null) {
					log.debug("Sandbox " + sandboxCode + " already exists. Skipping installation.");
					result.addMessage(Message.createKeyMsg(Response.MessageType.error, SANDBOX_EXISTS_MSG).addParam(sandboxCode));
					result.setBean(sandbox);
					return result;
				}
				
				sandbox = createDefaultSandbox(sandboxCode, owner);
				
				if (allGroupPermission) {					
					UserGroup allGroup = security.getAllUsersGroup();
					
					// A missing all-users group only adds an error message; installation continues
					// without those permissions.
					if (allGroup == null) {
						result.addMessage(Message.createKeyMsg(Response.MessageType.error, REQUIRED_USER_GROUP_NOT_FOUND_MSG));
					} else {
						addGroupPermissions(allGroup, sandbox);
					}
				}
				
				if (group != null) {
					addGroupPermissions(group, sandbox);
				}
				
				if (bundledSandbox) {
					// For example, code "demo" becomes "/WEB-INF/sandboxes/demo", which
					// copySandboxContent treats as an internal resource.
					sourcePath = "/WEB-INF/sandboxes/" + sandboxCode;
				}
				if (sourcePath != null) {
					// The root path may hold placeholders, so it is resolved before being used as
					// the target directory.
					String targetDirPath = propertyResolver.resolvePlaceholders(sandbox.getRootPath());
					copySandboxContent(sourcePath, targetDirPath, sandboxCode);
				}
				
				// Both flags are false, so manager failures return as messages; they are merged
				// into the result together with the created bean.
				Response<Sandbox> createSandboxResponse = createSandbox(sandbox, false, false);
				
				result.addMessages(createSandboxResponse);
				result.setBean(createSandboxResponse.getBean());
			} catch (Exception e) {
				result.addMessage(Message.createKeyMsg(Response.MessageType.error, SANDBOX_CANNOT_CREATE_MSG, e).addParam(sandboxCode));
			}
			return result;
		}
	}
	
	public SandboxBuilder createBuilder(String sandboxCode, User owner) {
		return new SandboxBuilder(sandboxCode, owner);
	}
	
	/**
	 * The name equals the code and the type is always shared; the root path is derived from the
	 * record, so the code must be set before that call.
	 */
	private Sandbox createDefaultSandbox(String sandboxCode, User owner) {
		Sandbox result = new Sandbox();
		result.setCode(sandboxCode);
		result.setName(sandboxCode);
		result.setOwner(owner);
		result.setDistributionType(Sandbox.DistributionType.shared);
		result.setRootPath(Storage.createDefaultRootPath(result));
		return result;		
	}
	
	/**
	 * Permissions are only added to the in-memory record here and are persisted together with it
	 * later.
	 */
	private void addGroupPermissions(UserGroup group, Sandbox target) {
    	target.addPermission(SandboxPermission.create(target, group, SandboxPermission.PermissionType.read));
    	target.addPermission(SandboxPermission.create(target, group, SandboxPermission.PermissionType.write));
    	target.addPermission(SandboxPermission.create(target, group, SandboxPermission.PermissionType.execute));
	}
	
	/**
	 * Copy a sandbox from setup content.
	 *
	 * @param sourcePath the source path
	 * @param targetDir target directory
	 * @param sandboxCode sandbox code 
	 * @return the path of the copied content, or null if it is not known
	 */
	private String copySandboxContent(String sourcePath, String targetDir, String sandboxCode) {

		// Stays null when the internal resource is missing or cannot be read.
		String result = null;
		if (sourcePath.startsWith("/WEB-INF")) {
			// The configuration may rewrite an internal path before Spring resolves it through the
			// application context.
			String modifiedPath = configuration.modifyInternalPathValue(sourcePath);

			Resource srcDir = applicationContext.getResource(modifiedPath);
			if (srcDir.exists()) {
				try {
					try {
						// Spring's Resource.getFile throws FileNotFoundException when the resource
						// is not a plain file, such as an entry inside a packed archive, which
						// sends control to the unpacking branch.
						File file = srcDir.getFile();
						if (targetDir != null) {
							File targetSandboxFile = ensureSandboxDirectory(targetDir, sandboxCode);

							// we need to unpack all files from the war first
							log.info("Copy content of sandbox " + sandboxCode + " from " 
									+ modifiedPath +" to " + targetDir);

							Utils.copyWarResourceToDirectory(servletContext, applicationContext,
									modifiedPath, targetSandboxFile);
							result = targetDir;
						}
						else
						{
	                        // With no target directory the resource is used in place and only its
	                        // canonical path is returned.
	                        result = file.getCanonicalPath();
						}
					} catch (FileNotFoundException e) {
						// we need unpack all files from the war
						log.info("Resource \"" + modifiedPath
		                        + "\" is probably packed in the application archive");

						// targetDir may be null here, in which case the content goes to a
						// per-sandbox temporary folder.
						File targetSandboxFile = ensureSandboxDirectory(targetDir, sandboxCode);
						Utils.copyWarResourceToDirectory(servletContext, applicationContext, modifiedPath, targetSandboxFile);
		                // get temporary directory location
		                result = targetSandboxFile.getCanonicalPath();
		                log.info("WAR Sandbox unpacked into:" + result);
					}
				} catch (IOException e) {
					log.error("Cannot read file/resource "+modifiedPath, e);
				}
			} else {
				log.error("Resource \"" + modifiedPath
						+ "\" doesnt exist! Cannot init sandbox " + sandboxCode);
			}
		} else {
			File srcDir = new File(sourcePath);
			File targetSandboxFile = ensureSandboxDirectory(targetDir, sandboxCode);				
			try {
				// This copies the content of the source directory into the target directory; the
				// result stays null on this branch.
				FileUtils.copyDirectory(srcDir, targetSandboxFile);
			} catch (IOException e) {
				log.error("Cannot create default sandbox \"" + targetSandboxFile+ "\" !" + e.getMessage(), e);
			}
		}
		
		return result;
	}

	/**
	 * A null target gives <temp>/sandboxes/<code>; for example, code "demo" under temp dir T
	 * yields T/sandboxes/demo. Otherwise the target path is used as is. mkdirs also returns false
	 * for a directory that already exists, so the debug line does not by itself mean failure.
	 */
	private File ensureSandboxDirectory(String targetDir, String sandboxCode) {
		File result;
		if (targetDir == null) {
			// temp dir
			String tempDirAbsolutePath = Utils.getTempDirectory();
			File tempDir = null;
			if (tempDirAbsolutePath == null) {
				// Falls back to the servlet container's temporary directory when Utils reports
				// none.
				tempDir = WebUtils.getTempDir(servletContext);
			} else {
				tempDir = new File(tempDirAbsolutePath);
			}
			result = new File(tempDir, "sandboxes/" + sandboxCode);
		} else {
			result = new File(targetDir);
		}
		boolean dirsUp = result.mkdirs();
		if (!dirsUp) {
			log.debug("Temp sandbox directory \"" + result + "\" has not been created.");
		}
		return result;
	}
	
    private Response<Sandbox> createSandbox(Sandbox sandbox, boolean changeOwners, boolean throwOnError) {
    	return sandboxManager.createSandbox(sandbox, changeOwners, throwOnError);
    }

	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

    @javax.annotation.Resource
    public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

    @javax.annotation.Resource(name = "propertyResolverHelper")
	public void setPropertyResolverHelper(PropertyResolverHelper propertyResolver) {
		this.propertyResolver = propertyResolver;
	}
    
    @javax.annotation.Resource
    public void setSecurity(SecurityService security) {
		this.security = security;
	}
    
    @javax.annotation.Resource
    public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
}
