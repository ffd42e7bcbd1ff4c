package com.tordarel.server.config;

import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

/**
 * Server configuration panel categories interface.
 */
public interface ConfigurationCategory {
	
	/**
	 * @return {@link ConfigurationCategoryType} type identifier
	 */
	public abstract ConfigurationCategoryType getType();
	
	/**
	 * @return Human-readable name of the category
	 */
	public abstract String getName();
	/**
	 * @return true in case this configuration category requires server restart
	 */
	public abstract boolean isServerRestartRequired();
	/**
	 * @return true in case this configuration category was recently updated and server restart needs to be done
	 */
	public abstract boolean isServerRestartAwaited();
	
	/**
	 * @return true in case this configuration category requires worker restart
	 */
	public abstract boolean isWorkerRestartRequired();
	
	/**
	 * @return true in case this configuration category was recently updated and worker restart is awaited
	 */
	public abstract boolean isWorkerRestartAwaited();
	/**
	 * Sets the flag that a worker restart is awaited.
	 * 
	 * @param workerRestartAwaited
	 */
	public abstract void setWorkerRestartAwaited(boolean workerRestartAwaited);
	/**
	 * @return true in case such category is not configured, default values are used
	 */
	public abstract boolean isUsingDefaults();
	
	/**
	 * @param otherCategory
	 * @return true if this category depends on the other category
	 */
	public abstract boolean dependsOn(ConfigurationCategory otherCategory);
	
	/**
	 * @return current status of the configuration category
	 */
	public abstract Status getCurrentStatus();

	/**
	 * Updates the status for the configuration category.
	 */
	public abstract Response<Status> updateStatus();

	/**
	 * Checks the status for the configuration category.
	 */
	public abstract Response<Status> checkStatus();

	/**
	 * Prepares the category. ConfigFileCategory implements it as a no-op.
	 */
	public abstract void init();

	/**
	 * Updates configuration category with given properties.
	 * 
	 * @param commentedProperties
	 */
	public abstract Response<Object> performUpdate(List<CommentedProperty> commentedProperties);

}
