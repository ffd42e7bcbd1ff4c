/*
 * Cluster job that, once initialized and while the node is not stopped, first starts an event
 * heartbeat through ClusterEventCreator. It then has ClusterInfoGatherer check obsolete node info
 * and then obsolete stats. Both collaborators are injected by setter, alongside the base class's
 * node status manager. Every outcome, including failures, is written to the shared
 * NodeStatusLogger category.
 */
package com.tordarel.server.timing;

import com.tordarel.server.cluster.ClusterEventCreator;
import com.tordarel.server.cluster.ClusterInfoGatherer;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

public class ClusterInfoGathererJob extends AbstractTimingJob {
	
	public static final String BEAN_NAME = "clusterInfoGathererJob";
	
	private static final Logger LOGGER = Logger.getLogger("NodeStatusLogger");
	
	private ClusterInfoGatherer clusterInfoGatherer;
	
	private ClusterEventCreator clusterEventCreator;

	@Override
	public void run() {
		try {
			// The stopped check comes before the initialized check, so a stopped node does no work
			// even after it was initialized.
			if (isStopped()) {
				LOGGER.debug("ClusterInfo distribution STOPPED");
			} else if (isInitialized()) {
				LOGGER.debug("ClusterInfo distribution of node info...");
				
				// The heartbeat is started before the obsolete checks; if it throws, neither check
				// runs in this pass.
				clusterEventCreator.startEventHeartBeat();
				clusterInfoGatherer.checkObsoleteNodesInfo();
				clusterInfoGatherer.checkObsoleteStats();
				LOGGER.debug("ClusterInfo distribution finished");
			} else {
				LOGGER.debug("ClusterInfo distribution still not enabled");
			}
		} catch (Throwable e) {
			// Catching Throwable keeps any failure, Errors included, from leaving run; the message
			// and stack trace are logged at error level instead.
			LOGGER.error("ClusterInfoGatherer job error:"+e.getMessage(),e);
		}
	}

	@Override
	public void setInitialized() {
		LOGGER.debug("ClusterInfo distribution enabled");
		super.setInitialized();
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}
	
}
