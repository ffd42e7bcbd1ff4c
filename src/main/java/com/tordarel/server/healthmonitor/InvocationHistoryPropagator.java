package com.tordarel.server.healthmonitor;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.event.StartedUpClusterEvent;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.facade.api.misc.IServerEvent;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

/**
 * Propagates data service invocations since the application startup (at the current cluster node)
 * in cluster. It happens automatically each time when another node is started up.
 */
public class InvocationHistoryPropagator implements ServerEventListener {

	public static final String BEAN_NAME = "invocationHistoryPropagator";

	private ClusterInfoGatherer clusterInfoGatherer;
	private ClusterProxy clusterProxy;
	private HealthMonitor healthMonitor;
	
	/**
	 * Notifies when starting up a cluster node.
	 */
	private static class StartupNotificationFilter implements NotificationFilter {
        
        @Override
        public boolean canNotify(IServerEvent event) {
        	// notify if it is a new node in the cluster
            return event instanceof StartedUpClusterEvent;
        }
        
    }

	/**
	 * With this filter, notifyListener only ever receives node startup events; the instanceof
	 * check there is a second guard.
	 */
	private NotificationFilter notificationFilter = new StartupNotificationFilter();
	
	@Override
	public NotificationFilter getNotificationFilter() {
        return notificationFilter;
    }

	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof StartedUpClusterEvent) {
			propagateInvocationHistory((StartedUpClusterEvent)event);
		}
	}
	
	/**
	 * Runs on every node that receives the event. The node that started up is skipped, and each
	 * other node sends its own history to it.
	 */
	private void propagateInvocationHistory(StartedUpClusterEvent event) {
		String sourceNodeId = clusterInfoGatherer.getNodeId();
		if (Objects.equals(sourceNodeId, event.getSourceName())) {
			// do nothing on this node, this is source node
		} else {
			// Nothing is sent when the local history is empty, which avoids a cluster call with no
			// data.
			List cache = healthMonitor.getInvocationHistory();
			if (!cache.isEmpty()) {
				// update invocation history on the destination node
				clusterProxy.updateInvocationHistory(event.getSourceName(), cache);
			}
		}
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

    @Resource
	public void setHealthMonitor(HealthMonitor healthMonitor) {
		this.healthMonitor = healthMonitor;
	}
	
}
