/*
 * Reacts to sandbox create, update and delete callbacks. The two pre-hooks hand the sandbox to
 * SandboxValidator and return its response unchanged. The three post-hooks always reset the shared
 * cache. Only when notifications are enabled do they also tell the library, wrangler, data service
 * and connection services. Notifications start off and stay off until enableNotifications(true) is
 * called. Every injected dependency must be set before any hook runs, because none of the fields
 * is checked for null.
 */
package com.tordarel.server.sandbox;

import com.tordarel.server.cache.Cache;
import com.tordarel.server.dataservice.DataServiceJobManager;
import com.tordarel.server.execution.ConnectionService;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.lifecycle.LifecycleAwareBase;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.wrangler.WranglerService;
import com.tordarel.server.wrangler.persistence.WranglerDefinitionStore;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs various actions after creation, update or deletion of any {@link Sandbox}.
 *
 */
public class SandboxLifecycleAware extends LifecycleAwareBase<Sandbox, Sandbox> {
	
	private static final Logger LOG = LogManager.getLogger(SandboxLifecycleAware.class);
	
	private Cache cache;
	private WranglerService wranglerManager;
	private WranglerDefinitionStore wranglerPersistence;
	private DataServiceJobManager dataServiceJobManager;
	private LibraryManager libraryManager;
	/**
	 * Starts false, so the post-hooks only reset the cache until someone turns notifications on.
	 * Being atomic, a change made on one thread is seen by hooks running on others.
	 */
	private AtomicBoolean notificationsEnabled = new AtomicBoolean(false);
	private SandboxValidator sandboxValidator;
	private ConnectionService validateConnectionManager;
	
	public void enableNotifications(boolean enable) {
		this.notificationsEnabled.set(enable);
	}

	@Override
	public Response<Sandbox> deleted(Sandbox sandbox) {
		// Runs before the notification check, so the cache is reset even while notifications are
		// off.
		cache.reset(false);
		
		LOG.debug("The sandbox " + sandbox.getCode() + " has been deleted.");
		
		if (notificationsEnabled.get()) {
			// Jobs are unpublished by the sandbox's numeric id, not its code.
			dataServiceJobManager.unpublishSandboxJobs(sandbox.getLongId());
			
			// Only workspace sandboxes affect the workspace count and the cached wrangler
			// definitions.
			if (sandbox.getDistributionType() == Sandbox.DistributionType.workspace) {
				wranglerManager.countWorkspaces();
				wranglerPersistence.clearCache(sandbox);
			}
			
			if (sandbox.isLibrary()) {
				libraryManager.removeLibraryFromCache(sandbox);
			}
		}
		
		// A fresh Response is returned with nothing added, so this hook reports nothing back.
		return new Response<Sandbox>();
	}
	
	@Override
	public Response<Sandbox> preCreate(Sandbox sandbox) {
		// Creation and update run the same validation with the same flag. The validator's Response
		// is returned as is, so its result decides what the caller sees.
		return sandboxValidator.validateSandbox(sandbox, true);
	}

	@Override
	public Response<Sandbox> preUpdate(Sandbox sandbox) {
		return sandboxValidator.validateSandbox(sandbox, true);
	}
	
	@Override
	public Response<Sandbox> created(Sandbox sandbox) {
		cache.reset(false);
		
		if (notificationsEnabled.get()) {
			if (sandbox.isLibrary()) {
				libraryManager.notifyLibraryListeners(sandbox);
			}
		
			// Unlike deleted, a newly created workspace only triggers a recount, with no wrangler
			// cache clearing.
			if (sandbox.getDistributionType() == Sandbox.DistributionType.workspace) {
				wranglerManager.countWorkspaces();
			}
		}
		
		return new Response<Sandbox>();
	}
	
	@Override
	public Response<Sandbox> updated(Sandbox sandbox) {
		cache.reset(false);

		if (notificationsEnabled.get()) {
			if (sandbox.isLibrary()) {
				libraryManager.notifyLibraryListeners(sandbox);
			}
			
			// Cached connection validation is dropped by sandbox code. Only updated does this;
			// creation and deletion do not.
			validateConnectionManager.invalidateSandbox(sandbox.getSandboxCode());
		}
		return new Response<Sandbox>();
	}
	
	// -----------------------------------------------------------------------------------
	// Beans injection
	// -----------------------------------------------------------------------------------
	
	@Resource
	public void setSandboxValidator(SandboxValidator sandboxValidator) {
		// The container calls these setters through @Resource. The hooks use the fields directly,
		// so a missing injection fails with a NullPointerException at the first callback.
		this.sandboxValidator = sandboxValidator;
	}

	@Resource
	public void setLibraryManager(LibraryManager libManager) {
		this.libraryManager = libManager;
	}
	
	@Resource
	public void setCache(Cache cache) {
		this.cache = cache;
	}
	
	@Resource
	public void setWranglerManager(WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}
	
	@Resource
	public void setWranglerPersistence(WranglerDefinitionStore wranglerPersistence) {
		this.wranglerPersistence = wranglerPersistence;
	}
	
	@Resource
	public void setDataServiceJobManager(DataServiceJobManager dataServiceJobManager) {
		this.dataServiceJobManager = dataServiceJobManager;
	}
	
	@Resource
	public void setValidateConnectionManager(ConnectionService manager) {
		this.validateConnectionManager = manager;
	}
}
