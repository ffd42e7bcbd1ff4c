/*
 * Base for server start-up installers. Spring injects the shared services through the annotated
 * setters and the two Aware callbacks, and each subclass supplies doInstall and getName. A caller
 * runs install, which only delegates to doInstall, and then postInstall. While installing,
 * createSandbox and sandboxUpdated record sandboxes in two lists that postInstall replays to the
 * cluster and then empties, so postInstall must follow install for those changes to reach other
 * nodes. Whether an installer may run depends on the server property installer.<name>.enabled. The
 * static helpers read typed values from Properties.
 */
package com.tordarel.server.installer;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.facade.api.listing.JobConfigFilter;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.lifecycle.cluster.ClusterDelegatingLifecycleAware;
import com.tordarel.server.persistent.JobConfig;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.PropertyResolverHelper;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.ServletContextAware;

/**
 * This class may be used as an adaptor for other installers.
 * 
 */
public abstract class AbstractInstaller implements ApplicationContextAware, ServletContextAware {
    private static Logger log = Logger.getLogger(AbstractInstaller.class);

    /** Property with the codes of bundled sandboxes to install. */
    private static final String bundledSandboxesToInstall = "installer.bundled.sandboxes.toInstall";

    protected ServletContext servletContext;
	protected ApplicationContext applicationContext;
	protected PlatformTransactionManager transactionManager;
	private ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware;
    protected ServerConfiguration configuration;
    protected ClusterInfoGatherer clusterInfoGatherer;
    protected EventListenerManager eventListenerManager;
    protected JobConfigService graphConfigManager;
    protected PersistenceService persistenceService;
    protected PropertyResolverHelper propertyResolverHelper;
    protected SandboxManager2 sandboxManager;
    protected SecurityService security;

    /**
     * Installer settings read by key, for example installer.adminuser.username and the bundled
     * sandbox list. They must be set before any method that reads them runs.
     */
    protected Properties installerProperties;
    /**
     * Set by the caller through setFirstStartOnTheEmptyDatabase. Subclasses that install only once
     * return it from isInstallationNeccessary.
     */
    protected boolean firstStartOnTheEmptyDatabase;

    /**
     * Holds the transaction status per thread, so installers running on different threads do not
     * see each other's status. Each set should be paired with removeCurrentTransactionStatus so no
     * stale value stays on a reused thread.
     */
    protected ThreadLocal<TransactionStatus> currentTransactionStatus = new ThreadLocal<TransactionStatus>();
	/**
	 * Sandboxes changed by this installer that are waiting for postInstall. These are plain lists,
	 * so entries accumulate across install runs until postInstall clears them.
	 */
	private List<Sandbox> updatedSandboxes = new ArrayList<Sandbox>();
	private List<Sandbox> createdSandboxes = new ArrayList<Sandbox>();

    /**
     * Adds nothing around doInstall. Recorded sandboxes reach other nodes only when postInstall is
     * called afterwards.
     */
    public void install() {
        doInstall();
    }

    public boolean requiresTransactionToInstall() {
    	return true;
    }
    
    protected abstract void doInstall();

    /**
     * Records a sandbox created during the installation.
     */
    public void sandboxCreated(Sandbox sandbox) {
    	createdSandboxes.add(sandbox);
    }
    
    /**
     * Records a sandbox updated during the installation.
     * @param sandbox
     */
    public void sandboxUpdated(Sandbox sandbox) {
    	updatedSandboxes.add(sandbox);
    }
    
    /**
     * Creates created and updated sandboxes in other cluster nodes.
     */
    public void postInstall() {
    	// Created sandboxes are propagated before updated ones, so a sandbox that was created and
    	// later updated reaches other nodes as a create followed by an update.
    	for (Sandbox sandbox : createdSandboxes) {
    		clusterDelegatingLifecycleAware.created(sandbox);
    	}
    	for (Sandbox sandbox : updatedSandboxes) { 
    		clusterDelegatingLifecycleAware.updated(sandbox);
    	}
    	// Clearing makes a second postInstall call do nothing. If a cluster call throws, both
    	// lists are left intact and still hold every recorded sandbox.
    	createdSandboxes.clear();
    	updatedSandboxes.clear();
    }
    
    /**
     * @return True if the installation of the configuration is required,
     * 		   otherwise the method returns false.
     */
    public boolean isInstallationNeccessary() {
        // The default of true means the installer runs on every start. Subclasses that install
        // once return isFirstStartOnTheEmptyDatabase instead.
        return true;
    }

    /**
     * @return True if the configuration installation is enabled for server
     *         configuration served as parameter.
     */
    public boolean isInstallationAllowed(ServerConfiguration serverConfiguration) {
        // The installer's own name builds the enabling key, so the name AdminUserInstaller reads
        // installer.AdminUserInstaller.enabled.
        return isInstallationEnabled(serverConfiguration, getName());
    }

    /**
     * @return Short, unique name of the configuration, within the all
     *         configurations.
     */
    public abstract String getName();

    /**
     * A missing property yields the default. A present value counts as true only when it equals
     * true ignoring case, so yes or 1 give false.
     */
    public static boolean getBool(Properties prop, String propertyName, boolean defaultValue) {
        final String val = prop.getProperty(propertyName);
        if (val == null) {
            return defaultValue;
        } else {
            return Boolean.parseBoolean(val);
        }
    }

    /**
     * There is no default: a missing property passes null to Integer.parseInt, which throws
     * NumberFormatException. A value with surrounding spaces, such as " 7", throws the same way.
     */
    public static int getInt(Properties prop, String propertyName) {
        final String val = prop.getProperty(propertyName);
        return Integer.parseInt(val);
    }

    /**
     * Same contract as getInt, but parsed as a long. A missing or malformed value throws
     * NumberFormatException.
     */
    public static long getLong(Properties prop, String propertyName) {
        final String val = prop.getProperty(propertyName);
        return Long.parseLong(val);
    }

    /**
     * Sets the installer properties.
     */
    public void setInstallerProperties(Properties installerProperties) {
        this.installerProperties = installerProperties;
    }

    /**
     * @param persistenceService The persistenceService to set.
     */
    @Resource(name="persistenceService")
    public void setPersistenceService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
    }

    /**
     * @param configuration The server configuration to set.
     */
    @Resource
    public void setConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param clusterInfoGatherer The clusterInfoGatherer to set.
     */
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
        this.clusterInfoGatherer = clusterInfoGatherer;
    }

    @Resource
    public void setEventListenerManager(EventListenerManager eventListenerManager) {
        this.eventListenerManager = eventListenerManager;
    }

    @Resource
    public void setGraphConfigManager(JobConfigService graphConfigManager) {
        this.graphConfigManager = graphConfigManager;
    }

    @Resource
    public void setSandboxManager(SandboxManager2 sandboxManager) {
    	this.sandboxManager = sandboxManager;
    }

    @Resource(name="propertyResolverHelper") public void setPropertyResolverHelper(PropertyResolverHelper propertyResolverHelper) {
        this.propertyResolverHelper = propertyResolverHelper;
    }

    @Resource
    public void setSecurity(SecurityService security) {
        this.security = security;
    }

    public void setServletContext(ServletContext servletContext) {
    	this.servletContext = servletContext;
    }
    
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    	this.applicationContext = applicationContext;
    }
    
    /**
     * Sets the transaction manager.
     * 
     * @param transactionManager
     *            The transactionManager to set
     */
    @Resource(name="txManager")
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
    	this.transactionManager = transactionManager;
    }
    
    /**
     * @param clusterDelegatingLifecycleAware The clusterDelegatingLifecycleAware to set.
     */
    @Resource
    public void setClusterDelegatingLifecycleAware(ClusterDelegatingLifecycleAware clusterDelegatingLifecycleAware) {
    	this.clusterDelegatingLifecycleAware = clusterDelegatingLifecycleAware;
    }
    
    /**
     * Upserts one job config property of a sandbox. A null sandbox returns null without touching
     * storage. Otherwise an existing entry with the same key is updated when its value differs or
     * left alone when it is equal; if no entry exists, a new non-additional one is created. The
     * stored or new entity is returned. propertyValue must not be null when a matching entry
     * exists, because equals is called on it.
     */
    protected JobConfig saveGraphConfigProperty(Sandbox sb, String propertyKey, String propertyValue) {
        if (sb == null) {
            return null;
        }
        
        JobConfig config = null;
        
        // look whether the property already exists
        List<JobConfig> configs;
        JobConfigFilter filter = new JobConfigFilter();
        filter.setSandbox(sb);
        configs = graphConfigManager.findJobConfigList(filter).getBean();
        // Every config of the sandbox is scanned without stopping, so if two entries share the
        // key, the last one in the list is the one updated.
        for (JobConfig c: configs) {
            if (propertyKey.equals(c.getPropertyKey())) {
                config = c;
            }
        }

        // update or create the property
        if (config != null) {
            // the property already exist
            if (propertyValue.equals(config.getValue())) {
                // the property already exists and has the required value
                log.debug("Sandbox " + sb.getName() + " already have graph config property " + propertyKey + " set to " + propertyValue);
            } else {
                // update the property
                config.setValue(propertyValue);
                // Only reached when the value differs, for example stored 10 and requested 20. A
                // request for 10 just logs and writes nothing.
                graphConfigManager.updateJobConfig(config);
            }
        } else {
            // create graph config property
            config = new JobConfig();
            config.setAdditional(false);
            config.setSandbox(sb);
            config.setPropertyKey(propertyKey);
            config.setValue(propertyValue);
            graphConfigManager.createJobConfig(config);
        }
        
        return config;
    }

	protected Response<Sandbox> createSandbox(Sandbox sandbox, boolean isCopy) {
		// isCopy is passed through unchanged, and the third argument is always false.
		Response<Sandbox> res = sandboxManager.createSandbox(sandbox, isCopy, false);
		// An error response becomes a RuntimeException carrying the formatted messages, so callers
		// never receive an error-typed result. Any other response type is returned, and the
		// sandbox is recorded for postInstall.
		if (res.getType() == Response.ResponseType.error) {
			throw new RuntimeException("Could not create sandbox: "+formatMessages(res));
		} else {
			sandboxCreated(sandbox);
		}
		return res;
	}
	
	protected List<String> formatMessages(Response<?> res) {
		// Null or empty message lists give an immutable empty list, so callers must not add to the
		// result.
		if (res.getMessages() == null || res.getMessages().isEmpty()) return Collections.emptyList();
		List<String> resMessages = new ArrayList<String>();
		for (Message m: res.getMessages()) {
			StringBuilder sb = new StringBuilder();
			// Literal text takes precedence over a message key. The key is translated through Msg
			// with the message parameters only when no text is present, and a message with neither
			// contributes an empty string unless it carries an exception.
			if (m.getMessageText() != null) {
				sb.append(m.getMessageText());
			} else if (m.getMessageKey() != null) {
	            sb.append(Msg.getMsg(m.getMessageKey(), (Object[])m.getParams()));
			}
			// Exception details follow on their own lines. For example, the text Disk full with an
			// exception gives Disk full, a newline, the exception message, a newline, then the
			// stack trace.
			if (m.getException() != null) {
				sb.append("\n");
				sb.append(m.getExceptionMessage());
				sb.append("\n");
				sb.append(m.getExceptionStackTrace());
			}
			resMessages.add(sb.toString());
		}
		return resMessages;
	}
	
	/**
	 * @param isFirstStartOnTheEmptyDatabase Whether this is the first start of the server on the empty database
	 */
	public void setFirstStartOnTheEmptyDatabase(boolean isFirstStartOnTheEmptyDatabase) {
		this.firstStartOnTheEmptyDatabase = isFirstStartOnTheEmptyDatabase;
	}
	
	public boolean isFirstStartOnTheEmptyDatabase() {
		return firstStartOnTheEmptyDatabase;
	}
	
	/**
	 * Stores the status for the calling thread only; a call from another thread does not replace
	 * it.
	 */
	public void setCurrentTransactionStatus(TransactionStatus ts) {
		currentTransactionStatus.set(ts);
	}

	public void removeCurrentTransactionStatus() {
		currentTransactionStatus.remove();
	}
	
	  protected User findAdminUser() {
	        // Looks up the admin by the configured user name. A missing user is reported as a
	        // NullPointerException rather than returned, so callers can rely on a non-null result.
	        User adminUser = persistenceService.findUserByUsername(installerProperties.getProperty("installer.adminuser.username"));
            if (adminUser == null) throw new NullPointerException("Required user not found.");
            return adminUser;
	    }
	  
	  /**
	  * @return true if installation of the given module is enabled in server configuration
	  */
	   protected boolean isInstallationEnabled(ServerConfiguration serverConfiguration, String moduleName) {
	       // The key is built from the module name; for example, module WorkspaceInstaller gives
	       // installer.WorkspaceInstaller.enabled.
	       final String enabledPropName = "installer." + moduleName + ".enabled";
	       String value = serverConfiguration.getProperty(enabledPropName);
	       // Placeholders are resolved before conversion, so the value may refer to other
	       // properties instead of holding a literal boolean.
	       value = propertyResolverHelper.resolveAllPlaceholders(value);
	       return ServerConfiguration.getBooleanValue(value);
	   }
	  
	    /**
	     * @return Set of codes of bundled sandboxes, which should be installed at
	     *         server startup.
	     */
	    protected Set<String> getBundledSandboxCodes() {
	       	// The property must be present, because its value is split directly.
	       	String bundledSandboxCodesStr = installerProperties.getProperty(
	                bundledSandboxesToInstall);
	        String[] bundledSandboxCodes = bundledSandboxCodesStr.split(",");
	        Set<String> bundledSandboxCodesSet = new HashSet<String>();
	
	        for (String sandboxCode : bundledSandboxCodes) {
	            // Blank entries are dropped and the rest are trimmed, so "a, ,b,a" yields the set
	            // {a, b}; duplicates collapse in the set.
	            if(UnicodeBlanks.isBlank(sandboxCode)) {
	                continue;
	            }
	            bundledSandboxCodesSet.add(sandboxCode.trim());
	        }
	        return bundledSandboxCodesSet;
	    }

}
