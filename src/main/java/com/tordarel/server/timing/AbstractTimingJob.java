/*
 * Base for the periodic Runnable jobs below. Each subclass's run method first asks isStopped,
 * which asks the injected NodeStatusManager, and then isInitialized, which stays false until
 * setInitialized is called.
 */
package com.tordarel.server.timing;

import com.tordarel.server.cluster.NodeStatusManager;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public abstract class AbstractTimingJob implements Runnable {
	
	Logger log = Logger.getLogger(AbstractTimingJob.class);
	
	protected NodeStatusManager nodeStatusManager;
	
	/**
	 * Starts false and nothing shown sets it back, so once setInitialized runs the job stays
	 * active for the rest of its life.
	 */
	private boolean initialized = false;
	
	private boolean enabled = true;
	
	public void setInitialized() {
		this.initialized = true;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Reads nodeStatusManager without a null check, so setNodeStatusManager must have been called
	 * before the first run.
	 */
	public boolean isStopped() {
		return nodeStatusManager.isStatusStopped();
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Resource
	public void setNodeStatusManager(NodeStatusManager nodeStatusManager) {
		this.nodeStatusManager = nodeStatusManager;
	}
	
}
