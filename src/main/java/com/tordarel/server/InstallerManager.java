/*
 * Runs the configured installers at server startup in two passes, then a post-install pass.
 * `install` treats the start as a first start when the database has no user groups, and turns
 * sandbox notifications off. It runs installers that need a transaction inside one shared Spring
 * transaction, or with a null status when no transaction manager is set, and runs the rest
 * afterwards outside any transaction. `afterServerInitialized` turns notifications back on and
 * calls `postInstall`, so notifications stay off between the two calls. Installers run in list
 * order in every pass.
 */
package com.tordarel.server;

import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.installer.AbstractInstaller;
import com.tordarel.server.sandbox.SandboxLifecycleAware;

import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class InstallerManager {

	private static Logger log = Logger.getLogger(InstallerManager.class);
	
	public static final String BEAN_NAME = "installerManager";
	
	private ServerConfiguration configuration;
	
	/**
	 * List order is execution order in all three passes.
	 */
	private List<AbstractInstaller> installers;
	
	private PersistenceService persistenceService;

	private PlatformTransactionManager transactionManager;

	private SandboxLifecycleAware sandboxLifecycleAware;
	
	public void install() {
		
		final boolean firstStart;
		
		// first start if the database has no user groups
		List<?> groups = persistenceService.getUserGroups();
		// A null result and an empty list both mean first start.
		if (groups == null || groups.size() == 0) {
			firstStart = true;
		} else {
			firstStart = false;
		}
		
		// disable sandbox notifications during installation
		sandboxLifecycleAware.enableNotifications(false);
		
		if (transactionManager == null) {
			installInTransaction(firstStart, null);
		} else {
			TransactionCallback<Object> txCallback = new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction(TransactionStatus status) {
					installInTransaction(firstStart, status);
					return null;
				}
			};
			
			final TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
			// `TransactionTemplate` commits when the callback returns and rolls back everything if
			// any installer throws a `RuntimeException`, which then propagates and skips the
			// outside pass.
			transactionTemplate.execute(txCallback);
		}
		
		// Runs after the transaction has committed, so these installers see the first pass's
		// committed data.
		installOutsideTransaction(firstStart);
	}

	private void installInTransaction(boolean firstStart, TransactionStatus status) {
		for (AbstractInstaller installer : installers) {
			// Set on every installer, including ones skipped here; the outside pass does not set
			// it again and relies on this.
			installer.setFirstStartOnTheEmptyDatabase(firstStart);
			// `requiresTransactionToInstall` splits the installers between the passes, so a
			// necessary, allowed installer runs in exactly one of them.
			if (installer.isInstallationAllowed(configuration) && installer.isInstallationNeccessary() && installer.requiresTransactionToInstall()) {
				if(log.isInfoEnabled()) {
					log.info("Executing " + installer.getName() + " installer");
				}
				try {
					installer.setCurrentTransactionStatus(status);
					installer.install();
				} finally {
					// The `finally` clears the bound status even when `install` throws, so no
					// installer keeps a finished transaction's status.
					installer.removeCurrentTransactionStatus();
				}
			}
		}
	}

	private void installOutsideTransaction(boolean firstStart) {
		for (AbstractInstaller installer : installers) {
			if (installer.isInstallationAllowed(configuration) && installer.isInstallationNeccessary() && !installer.requiresTransactionToInstall()) {
				if(log.isInfoEnabled()) {
					log.info("Executing " + installer.getName() + " installer outside transaction");
				}
				installer.install();
			}
		}
	}
	
	public void afterServerInitialized() {
		sandboxLifecycleAware.enableNotifications(true);
		
		for (AbstractInstaller installer : installers) {
			// Only `isInstallationAllowed` is checked, so `postInstall` also runs for installers
			// that `install` skipped as unnecessary.
			if (installer.isInstallationAllowed(configuration)) {
				if (log.isInfoEnabled()) {
					log.info("Executing " + installer.getName() + " installer post initialization.");
				}

				installer.postInstall();
			}
		}
	}
	
	public List<AbstractInstaller> getInstallers() {
		return installers;
	}

	public void setInstallers(List<AbstractInstaller> installers) {
		this.installers = installers;
	}

	public ServerConfiguration getConfiguration() {
		return configuration;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	/**
	 * Injects the bean named "txManager"; if none is set, `install` runs the transactional pass
	 * without a transaction.
	 */
	@Resource(name = "txManager")
	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	@Resource
	public void setSandboxLifecycleAware(SandboxLifecycleAware sandboxLifecycleAware) {
		this.sandboxLifecycleAware = sandboxLifecycleAware;
	}
	
}
