package com.tordarel.server.config;

import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Base for configuration categories that write their properties into the server's runtime
 * configuration file. Subclasses supply the key prefixes they own and compute their status from
 * the current properties.
 */
public abstract class AbstractConfigurationCategory implements ConfigurationCategory {
	
	protected static final String CONFIGURATION_ERROR_KEY = "MSG_CONFIGURATION_ERROR_1";
	protected static final String READ_FAILED_KEY = "MSG_CONFIGURATION_FILE_1_READ_FAILED";
	protected static final String UPDATE_FAILED_KEY = "MSG_CONFIGURATION_UPDATE_FAILED";
	protected static final String FILE_MISSING_KEY = "MSG_CONFIGURATION_FILE_MISSING";
	protected static final String FILE_UPDATED_KEY = "MSG_CONFIGURATION_FILE_1_UPDATED";
	protected static final String RESTART_REQUIRED_KEY = "MSG_SERVER_RESTART_REQUIRED_TO_TAKE_EFFECT";
	protected static final String RELOAD_ERROR_KEY = "MSG_CONFIGURATION_RELOAD_ERROR";

    protected static final String ENCRYPT_ERROR_KEY = "MSG_COULD_NOT_ENCRYPT_PASSWORD";
    
    protected ServerConfiguration configuration;
    
    protected ClusterInfoGatherer clusterInfoGatherer;
    
    protected Status currentStatus;
    
    protected boolean serverRestartAwaited;
    
	protected boolean workerRestartAwaited;
    
    /** 
     * @see com.tordarel.server.config.ConfigurationCategory#isServerRestartAwaited()
     */
    @Override
    public boolean isServerRestartAwaited() {
    	return serverRestartAwaited;
    }
    
    protected void setServerRestartAwaited(boolean restartAwaited) {
    	serverRestartAwaited = restartAwaited;
    }
    
    /**
     * Returns whether a Worker restart was requested, but has not happened yet
     */
    @Override
    public boolean isWorkerRestartAwaited() {
    	return workerRestartAwaited;
    }
    
    /**
     * Used from ConfigurationService to reset the awaited restart value
     * @param workerRestartAwaited the workerRestartAwaited to set
     */
    @Override
    public void setWorkerRestartAwaited(boolean workerRestartAwaited) {
    	this.workerRestartAwaited = workerRestartAwaited;
    }
    
    /**
     * Returns whether the configuration category currently uses the configured values or the default values.
     * @return false by default
     */
    @Override
    public boolean isUsingDefaults() {
    	return false;
    }
    
    /**
     * Looks up each prefix as an exact key rather than as a prefix. A key missing from the given
     * map is skipped, so an empty map never counts as changed.
     */
    protected boolean hasChangedProperties(Map<String,String> properties) {
		Map<String,String> defaultProperties = configuration.getDefaultProperties();
		for (String prefix: getKeyPrefixes()) {
			String value = properties.get(prefix);
			if (value == null) {
				continue;
			}
			if (!ObjectUtils.equals(value, defaultProperties.get(prefix))) {
				return true;
			}
		}
		return false;
	}

	protected abstract List<String> getKeyPrefixes();
    
    /* (non-Javadoc)
     * @see com.tordarel.server.config.ConfigurationCategory#performUpdate(java.util.List)
     */
    @Override
    public Response<Object> performUpdate(List<CommentedProperty> properties) {
    	// Locks on the shared configuration, so updates from different categories never write the
    	// file at the same time.
    	synchronized(configuration) {
    		return updateConfigurationFile(properties);
    	}
    }
	
	/* (non-Javadoc)
	 * @see com.tordarel.server.config.ConfigurationCategory#updateStatus()
	 */
	@Override
	public Response<Status> updateStatus() {
		// The status is computed under the category's own lock. The response is built outside it,
		// so it can return a status that a concurrent update has just replaced.
		synchronized(this) {
			currentStatus = computeStatus(getCurrentProperties());
		}
		return new Response<>(currentStatus);
	}
	
	/* (non-Javadoc)
	 * @see com.tordarel.server.config.ConfigurationCategory#checkStatus()
	 */
	@Override
	public Response<Status> checkStatus() {
		return updateStatus();
	}
    
    /* (non-Javadoc)
     * @see com.tordarel.server.config.ConfigurationCategory#getCurrentStatus()
     */
    @Override
    public Status getCurrentStatus() {
    	// Lazy init without a second check inside the lock. Two racing callers may both compute
    	// the status, and the last one wins.
    	if (currentStatus == null) {
    		synchronized(this) {
    			currentStatus = computeStatus(getCurrentProperties());
    		}
    	}
    	return currentStatus;
    }
	
	/**
	 * Abstracts reading properties from the configuration file or cached properties.
	 */
	protected Map<String,String> getCurrentProperties() {
		return configuration.getProperties();
	}
    
    /**
     * Updates given properties in the runtime configuration file
     * (overrides previous properties with same keys).
     * @param properties
     */
    protected Response<Object> updateConfigurationFile(List<CommentedProperty> properties) {
    	Response<Object> message = new Response<>();
        File configFile;
        try {
        	if (configuration.getConfigFileSource() == null) {
        		message.addMessage(Message.createKeyMsg(MessageType.error, FILE_MISSING_KEY));
        		return message;
        	}
            // The file is opened on each update, so edits made outside the server since the last
            // read are kept.
            configFile = configuration.getConfigFileSource().getLocation();
	        PropertiesConfiguration config = null;
	        try {
	            config = new PropertiesConfiguration(configFile);
	        } catch (Exception e) {
	        	message.addMessage(Message.createKeyMsg(MessageType.error, READ_FAILED_KEY, e).addParam(configFile));
	            return message;
	        }
	        
	        // Nothing is written until save() runs, so a failure partway through leaves the file
	        // unchanged.
	        config.setAutoSave(false);
	        
	        boolean hasKeyWithPrefix = false;
	        // Checks whether any existing key starts with one of this category's prefixes. If none
	        // does, the category has no section in the file yet.
	        for (String prefix: getKeyPrefixes()) {
	        	Iterator<String> it = config.getKeys();
	        	while (it.hasNext()) {
	        		String key = it.next();
	        		if (key.startsWith(prefix)) {
	        			hasKeyWithPrefix = true;
	        			break;
	        		}
	        	}
	        }
	        
	        for (CommentedProperty property: properties) {
	        	// the first written property of a new section gets the category name as a comment
	        	if (!hasKeyWithPrefix) {
	        		// A property comment set next can overwrite this section header, because both
	        		// go on the same key.
	        		config.getLayout().setComment(property.getName(), getName());
	        		hasKeyWithPrefix = true;
	        	}
				if (property.getComment() != null) {
					config.getLayout().setComment(property.getName(), property.getComment());
				}
	            	config.setProperty(property.getName(), property.getValue());
	        }
	        
	        // Stale keys are removed after the new values are set, so keys that are still present
	        // are never cleared.
	        if (shouldRemoveStaleProperties()) {
		        // check prefixes for properties missing from the new properties
		        removeStaleProperties(properties, config);
	        }
	        
	        config.save();
	        String targetPath = Utils.convertSlashes(configFile.getAbsolutePath());
	        
	        message.addMessage(Message.createKeyMsg(MessageType.info, FILE_UPDATED_KEY)).addParam(targetPath);
	        
	        // some configuration only needs a worker restart to take effect, not the entire server, so it is handled here: 
	        if (isWorkerRestartRequired()) {
	        	if (requiresRestart(properties)) {
	        		workerRestartAwaited = true;
	        	} else {
	        		workerRestartAwaited = false;
	        	}
	        }
	        
	        if (isServerRestartRequired()) {
	        	// If a server restart is needed or configured, the configuration is not reloaded
	        	// and the status is not refreshed. The new values only take effect after the
	        	// restart.
	        	if (requiresRestart(properties)) {
		        	setServerRestartAwaited(true);
		            message.addMessage(Message.createKeyMsg(MessageType.info, RESTART_REQUIRED_KEY));
		            return message;
	        	} else {
	        		setServerRestartAwaited(false);
	        		return message;
	        	}
	        }
	        
	        try {
	        	// Reloads the configuration, so status and readers see the saved values without a
	        	// restart.
	        	configuration.reset();
	        } catch (Exception e) {
	        	message.addMessage(Message.createKeyMsg(MessageType.error, RELOAD_ERROR_KEY, e));
	            return message;
			}
	        refreshStatus();
	        
	        return message;
        } catch (Exception e) {
        	message.addMessage(Message.createKeyMsg(MessageType.error, UPDATE_FAILED_KEY, e));
            return message;
        }
    }
	
	/**
	 * Clears every existing key that starts with one of this category's prefixes and is not among
	 * the new property names. For example, with prefix "a." and new keys {a.x}, the file keys a.x
	 * and a.y become a.x only.
	 */
	protected void removeStaleProperties(List<CommentedProperty> properties,
			PropertiesConfiguration config) {
		// check prefixes for properties missing from the new properties
        Set<String> propKeysNew = properties.stream().map(CommentedProperty::getName).collect(Collectors.toSet());
        List<String> staleKeys = new ArrayList<>();
        for (String prefix: getKeyPrefixes()) {
        	Iterator<String> it = config.getKeys();
        	while (it.hasNext()) {
        		String key = it.next();
        		boolean keyInNewProperties = false;
        		for (String propKey: propKeysNew) {
        			if (propKey.startsWith(prefix) && propKey.equals(key)) {
        				keyInNewProperties = true;
        			}
        		}
        		
        		if (key.startsWith(prefix) && !keyInNewProperties) {
        			staleKeys.add(key);
        		}
        	}
        }
        for (String key: staleKeys) {
        	config.clearProperty(key);
        }
	}

	/**
     * Compares the boot-time values of props with the given list.
     * 
     * @param props
     * @return true if the given props differ from the boot-time values,
     *         false if they are equal
     */
    protected boolean requiresRestart(List<CommentedProperty> props) {
    	// If a property name appears twice, the last value wins.
    	Map<String, String> propsMap = new HashMap<>();
    	for (CommentedProperty property: props) {
    		propsMap.put(property.getName(), property.getValue());
    	}
    	Map<String, String> bootProps = new HashMap<>();
    	Map<String,String> bootTimeProperties = configuration.getBootTimeProperties();
		// Boot-time properties whose keys start with one of the prefixes are collected. Any new
		// property that differs from them makes the maps differ and requests a restart.
		for (String prefix: getKeyPrefixes()) {
			for (Map.Entry<String, String> entry: bootTimeProperties.entrySet()) {
				if (entry.getKey().startsWith(prefix) && entry.getValue() != null) {
					bootProps.put(entry.getKey(), entry.getValue());
				}
			}
		}
    	return !propsMap.equals(bootProps);
    }
    
    protected void refreshStatus() {
    	updateStatus();
    }
    
    protected boolean shouldRemoveStaleProperties() {
    	return true;
    }
	
	/* (non-Javadoc)
	 * @see com.tordarel.server.config.ConfigurationCategory#isWorkerRestartRequired()
	 */
	@Override
	public boolean isWorkerRestartRequired() {
		return false;
    }
    
    /* (non-Javadoc)
     * @see com.tordarel.server.config.ConfigurationCategory#dependsOn(com.tordarel.server.config.ConfigurationCategory)
     */
    @Override
    public boolean dependsOn(ConfigurationCategory other) {
    	// By default every category depends only on the CONFIG_FILE category.
    	return other.getType() == ConfigurationCategoryType.CONFIG_FILE; 
    }
    
    /**
     * Called to get the status object representing the current state of the category.
     * @param currentProperties properties read from configuration file
     */
	protected abstract Status computeStatus(Map<String, String> currentProperties);
    
    @Resource
    public void setCloverConfiguration(ServerConfiguration configuration) {
        this.configuration = configuration;
    }
    
    @Resource
    public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
    	this.clusterInfoGatherer = clusterInfoGatherer;
    }

}
