/*
 * Once initialized and while the node is not stopped, calls touchNodeRun on the base class's node
 * status manager on each run. Every outcome and any throwable goes to the NodeStatusLogger
 * category.
 */
package com.tordarel.server.timing;

import org.apache.log4j.Logger;

public class ClusterNodeTouchJob extends AbstractTimingJob {
	
	public final static String BEAN_NAME = "clusterNodeTouchJob";
	
	private static final Logger LOGGER = Logger.getLogger("NodeStatusLogger");

	@Override
	public void run() {
		try {
			if (isStopped()) {
				LOGGER.debug("ClusterNodeTouchJob STOPPED");
			} else if (isInitialized()) {
				LOGGER.debug("ClusterNodeTouchJob processing...");
				// This job has no collaborator of its own; it relies only on the inherited
				// nodeStatusManager field.
				nodeStatusManager.touchNodeRun();
				LOGGER.debug("ClusterNodeTouchJob done");
			} else {
				LOGGER.debug("ClusterNodeTouchJob still not enabled");
			}
		} catch (Throwable e) {
			LOGGER.error("ClusterNodeTouchJob job error:"+e.getMessage(),e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("ClusterNodeRunJob enabled");
		super.setInitialized();
	}

}
