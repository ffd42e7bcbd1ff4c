/*
 * Once initialized and while the node is not stopped, runs three checks in a fixed order. First
 * the node status manager checks the current node, then EventListenerManager checks active
 * listeners, then Synchronizer checks active locks. Optimistic lock failures are expected and only
 * warned about. Any other throwable is logged as an error, so run never throws.
 */
package com.tordarel.server.timing;

import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.events.EventListenerManager;

import javax.annotation.Resource;
import javax.persistence.OptimisticLockException;

import org.apache.log4j.Logger;

/**
 * Checks the current cluster node, the active event listeners and the active locks.
 */
public class ClusterNodeCheckJob extends AbstractTimingJob {

	public final static String BEAN_NAME = "clusterNodeCheckJob";

	private static final Logger LOGGER = Logger.getLogger("NodeStatusLogger");
	
	private EventListenerManager eventListenerManager;
	private Synchronizer synchronizer;

	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("ClusterNodeCheckJob STOPPED");
			} else if (isInitialized()) {
				LOGGER.debug("ClusterNodeCheckJob processing...");
				// The checks run in sequence; an exception in one skips the remaining checks until
				// the next run.
				nodeStatusManager.checkCurrentNode();
				eventListenerManager.checkActiveListeners();
				synchronizer.checkActiveLocks();
				LOGGER.debug("ClusterNodeCheckJob done");
			} else {
				LOGGER.debug("ClusterNodeCheckJob still not enabled");
			}
		} catch (OptimisticLockException ole) {
			//ignore
			LOGGER.warn("ClusterNodeCheckJob - optimistic lock failure while checking node");
		} catch (Throwable e) {
			// Reached for every failure except OptimisticLockException, which the earlier catch
			// logs as a warning without its stack trace.
			LOGGER.error("ClusterNodeCheckJob job error:"+e.getMessage(),e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("ClusterNodeCheckJob enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setEventListenerManager(EventListenerManager eventListenerManager) {
		this.eventListenerManager = eventListenerManager;
	}
	
	@Resource
	public void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}
}
