package com.tordarel.server.cluster;

import com.tordarel.server.cluster.event.DataSetClusterEvent;
import com.tordarel.server.cluster.event.GenericClusterEvent;
import com.tordarel.server.cluster.event.GoingDownClusterEvent;
import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.cluster.event.JobFilterClusterEvent;
import com.tordarel.server.cluster.event.LockClusterEvent;
import com.tordarel.server.cluster.event.OAuth2ClusterEvent;
import com.tordarel.server.cluster.event.ReloadLicenseClusterEvent;
import com.tordarel.server.cluster.event.ReloadSecureParamPasswdClusterEvent;
import com.tordarel.server.cluster.event.ResetCacheClusterEvent;
import com.tordarel.server.cluster.event.RunClusterEvent;
import com.tordarel.server.cluster.event.StartedUpClusterEvent;
import com.tordarel.server.cluster.event.SuspendClusterEvent;
import com.tordarel.server.cluster.event.SuspendNotifyClusterEvent;
import com.tordarel.server.cluster.event.TriggerClusterEvent;
import com.tordarel.server.cluster.event.TriggerHealthClusterEvent;
import com.tordarel.server.cluster.event.UserChangedClusterEvent;
import com.tordarel.server.cluster.event.UserGroupChangedClusterEvent;
import com.tordarel.server.cluster.event.UserLockoutClusterEvent;
import com.tordarel.server.cluster.event.UserLoginClusterEvent;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.events.types.TriggerHealthEvent;
import com.tordarel.server.events.types.UserChangedEvent;
import com.tordarel.server.events.types.UserGroupChangedEvent;
import com.tordarel.server.events.types.UserLockoutEvent;
import com.tordarel.server.events.types.UserLoginEvent;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.healthmonitor.TriggerKey;
import com.tordarel.server.oauth2.OAuth2ClientConfig;
import com.tordarel.server.persistent.DataSet;
import com.tordarel.server.utils.Serialization;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;

/**
 * Creates cluster events and multicasts them to the other cluster nodes. Events are sent only when the cluster is
 * enabled.
 */
public class ClusterEventCreator {

	public static final String CLUSTER_EVENT_CREATOR_BEAN_NAME = "clusterEventCreator";

	private static Logger log = Logger.getLogger(ClusterEventCreator.class);

	private ServerConfiguration configuration;
	private ClusterInfoGatherer clusterInfoGatherer;
	private IAsyncMessaging asyncMessaging;

	/**
	 * Once set by startEventGoingDown it is never cleared here, so start-up events and heart-beats
	 * stay blocked for the rest of the node's life.
	 */
	boolean goingDown;

	// a map of recently sent full-information for node identified by key ID
	private Map<String, Long> lastFullInfoSentTimes = new HashMap<String, Long>();
	/**
	 * Starts at 0, so the first heart-beat always passes the interval check.
	 */
	private long lastHeartBeatTime;
	
	/**
	 * Read lazily from configuration on the first heart-beat and cached; later configuration
	 * changes are not seen.
	 */
	private Long minHeartBeatInterval;

	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		this.clusterInfoGatherer.setClusterEventCreator(this);
	}

	@Resource
	public void setAsyncMessaging(IAsyncMessaging asyncMessaging) {
		this.asyncMessaging = asyncMessaging;
	}

	/**
	 * Sends a cluster reset cache event to other nodes. 
	 * @param cacheName name of the cache to clear at other nodes 
	 */
	public void startEventResetCache(String cacheName) {
		if (!isClusterEnabled())
			return;
		ResetCacheClusterEvent event = new ResetCacheClusterEvent(clusterInfoGatherer.getNodeId(), cacheName);
		asyncMessaging.multicast(event);
	}

	/**
	 * Sends a cluster event indicating this node is going down.
	 */
	public void startEventGoingDown() {
		if (!isClusterEnabled())
			return;
		// The flag is set only when the cluster is enabled, since the method returns before this
		// line otherwise.
		goingDown = true;
		GoingDownClusterEvent event = new GoingDownClusterEvent(clusterInfoGatherer.getNodeId());
		asyncMessaging.multicast(event);
	}

	public void startStartedUpEvent() {
		if (!isClusterEnabled())
			return;

		StartedUpClusterEvent event = new StartedUpClusterEvent(clusterInfoGatherer.getNodeId());
		asyncMessaging.multicast(event);
	}

	/**
	 * Sends a cluster event indicating the node is starting to other cluster nodes
	 */
	public void startEventStartingUp() {
		if (!isClusterEnabled())
			return;
		
		if (!goingDown) {
			NodeInfo nodeInfo = clusterInfoGatherer.getCurrentNodeInfo();
			nodeInfo = throttleNodeInfo(nodeInfo);
		
			asyncMessaging.multicast(nodeInfo);
		} else {
			log.warn("Going down signal has been already sent. Start-up event blocked.");
		}
	}
	
	/**
	 * Sends a heart-beat with the current node information to other cluster nodes, unless the previous one was sent
	 * too recently.
	 */
	public void startEventHeartBeat() {
		// Unlike the other senders, the cluster-enabled check comes later, so heart-beat history
		// is still recorded locally when the cluster is off.
		if (!goingDown) {
			// send only if the asyncMessaging was initialized properly
			if (clusterInfoGatherer == null || !clusterInfoGatherer.isAsyncMessagingReady())
				return;
			
			if (minHeartBeatInterval == null) {
				minHeartBeatInterval = configuration.getLongProperty("cluster.node.sendinfo.min_interval"); 
			}
			long timeInterval = System.currentTimeMillis() - lastHeartBeatTime;

			// The comparison is strict: with a 30000 ms minimum, a beat exactly 30000 ms after the
			// last one is skipped.
			if (timeInterval > minHeartBeatInterval) {
				NodeInfo nodeInfo = clusterInfoGatherer.getCurrentNodeInfo();

				// History is updated with the full node info, before throttling removes the
				// occasional part.
				clusterInfoGatherer.updateHeartBeatHistory(nodeInfo);

				if (isClusterEnabled()) {
					nodeInfo = throttleNodeInfo(nodeInfo);
					asyncMessaging.multicast(nodeInfo, false);
				}
				// The timestamp advances even when nothing is multicast, so the local history
				// follows the same rate.
				lastHeartBeatTime = System.currentTimeMillis();
			} else {
				if (log.isTraceEnabled())
					log.trace("HeartBeat - skip this time; would be generated too frequently. " + timeInterval);
			}
			
		} else {
			log.warn("Going down signal has been sent already. Heart-beat blocked.");
		}
		
	}	
	
	/**
	 * Sends a cluster event indicating this node has been suspended from the cluster.
	 * 
	 * @param request details of the suspend command
	 */
	public void startEventSuspend(SuspendCommand request) {
		
		if (!isClusterEnabled())
			return;

		NodeInfo nodeInfo = clusterInfoGatherer.getCurrentNodeInfo();
		nodeInfo = throttleNodeInfo(nodeInfo);

		SuspendNotifyClusterEvent event = new SuspendNotifyClusterEvent(clusterInfoGatherer.getNodeId(), request, nodeInfo);
		asyncMessaging.multicast(event);
	}

	/**
	 * Sends a cluster event indicating this node has been resumed in the cluster.
	 * 
	 * @param request details of the resume command
	 */
	public void startEventResume(SuspendCommand request) {

		if (!isClusterEnabled())
			return;

		NodeInfo nodeInfo = clusterInfoGatherer.getCurrentNodeInfo();
		nodeInfo = throttleNodeInfo(nodeInfo);

		SuspendClusterEvent event = new SuspendClusterEvent(clusterInfoGatherer.getNodeId(), request, nodeInfo);
		asyncMessaging.multicast(event);
	}

	/**
	 * Prevents to work with options of full node information too often. If requested occasional node information have
	 * not been sent within the interval then they are sent. Otherwise, occasional information are not sent. Throttling
	 * interval is set via "cluster.node.sendinfo.full.interval" parameter.
	 * 
	 * @return copy of node info having occasional info options kept or set to null
	 */
	private NodeInfo throttleNodeInfo(NodeInfo info) {
		// work on a copy so the shared node info is not modified
		NodeInfo copyInfo = info.createCopy();

		long interval = configuration.getLongProperty("cluster.node.sendinfo.full.interval");
		// Times are kept per node ID in a plain HashMap with no locking, and entries are never
		// removed.
		Long lastTime = lastFullInfoSentTimes.get(info.getNodeId());
		if (lastTime == null) {
			lastTime = 0L;
		}

		// With a 60000 ms interval and a send at time 100000, any call before 160000 drops the
		// occasional info; the call at 160000 or later keeps it and resets the time.
		if (lastTime > System.currentTimeMillis() - interval) {
			// the information node has been sent recently - clear this information
			copyInfo.setOccasionalInfo(null);
		} else {
			// update last sent time for that node
			lastFullInfoSentTimes.put(info.getNodeId(), System.currentTimeMillis());
		}
		return copyInfo;
	}

	/**
	 * Sends a cluster lock-released event to other cluster nodes
	 */
	public void startLockReleased(Lock lock) {
		
		if (!isClusterEnabled())
			return;

		LockClusterEvent event = new LockClusterEvent(clusterInfoGatherer.getNodeId(), lock);
		asyncMessaging.multicast(event);
	}

	/**
	 * Propagates event regarding state of some job.<br>
	 * If the event is not serializable, a copy of it is sent instead; if its dictionary content is not serializable
	 * either, the event is sent without the dictionary (<tt>event.dictionaryContent</tt> is set to null).
	 * @param event the job event to propagate
	 */
	public void startJobClusterEvent(JobServerEvent event) {
		if (!isClusterEnabled())
			return;
		
		// check whether the event is serializable
		try {
			// The serialized bytes are discarded; the call only tests whether the event can be
			// serialized.
			Serialization.toByteArray(event);
		} catch (Throwable e)  {
			/**
			 * If event is not serializable, then make the copy and try to serialize again excluding dictionary
			 */
			event = event.createCopy();
			RunRecordManager.checkWhetherDictionarySerializable(event.getRunRecord());
			try {
				// check whether dictionary is also serializable - if not, then send event without dictionary
				Serialization.toByteArray(event.getDictionaryContent());
			} catch (Throwable e1) {
				log.warn("Dictionary OUT is not serializable and it cannot be distributed in the cluster environment. Removing Dictionary OUT from the event.");
				log.info("Dictionary OUT content: " + event.getDictionaryContent());
				// Dropping the dictionary lets the rest of the job event reach the other nodes.
				event.setDictionaryContent(null);
			}
		}
		
		JobClusterEvent clusterEvent = new JobClusterEvent(clusterInfoGatherer.getNodeId(), event);
		
		if (log.isDebugEnabled()) {
			log.debug("Sending: " + clusterEvent);
		}
		asyncMessaging.multicast(clusterEvent);
	}
	
	/**
	 * Sends a cluster event indicating this node has to reload license
	 */
	public void startEventReloadLicense() {
		if (!isClusterEnabled())
			return;

		ReloadLicenseClusterEvent event = new ReloadLicenseClusterEvent(clusterInfoGatherer.getNodeId());
		asyncMessaging.multicast(event);
	}

	/**
	 * Broadcast event that secure parameters need to reload password
	 */
	public void startReloadSecureParamPasswd() {
		if (!isClusterEnabled())
			return;
		
		ReloadSecureParamPasswdClusterEvent event = new ReloadSecureParamPasswdClusterEvent(clusterInfoGatherer.getNodeId());
		asyncMessaging.multicast(event);
	}
	
	/**
	 * Sends a cluster event to clear all invocation history of the triggerId up to the time provided.
	 * @param triggerId trigger ID
	 * @param clearHistoryUpToTime time up to which the trigger history should be cleared
	 */
	public void startClearInvocationHistoryClusterEvent(TriggerKey triggerId, Instant clearHistoryUpToTime) {
		if (!isClusterEnabled())
			return;
		
		TriggerClusterEvent event = new TriggerClusterEvent(clusterInfoGatherer.getNodeId(), triggerId, clearHistoryUpToTime);
		asyncMessaging.multicast(event);
	}
	
	public void startUserChangedEvent(UserChangedEvent userChangedEvent) {
		if (!isClusterEnabled())
			return;
		UserChangedClusterEvent event = new UserChangedClusterEvent(clusterInfoGatherer.getNodeId(), userChangedEvent);
		if (log.isDebugEnabled()) {
			log.debug("Sending UserChangedEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}
	
	public void startUserGroupChangedEvent(UserGroupChangedEvent userGroupChangedEvent) {
		if (!isClusterEnabled())
			return;
		UserGroupChangedClusterEvent event = new UserGroupChangedClusterEvent(clusterInfoGatherer.getNodeId(), userGroupChangedEvent);
		if (log.isDebugEnabled()) {
			log.debug("Sending UserGroupChangedEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}
	
	public void startUserLoginEvent(UserLoginEvent userLoginEvent) {
		if(!isClusterEnabled())
			return;		
		
		UserLoginClusterEvent event = new UserLoginClusterEvent(clusterInfoGatherer.getNodeId(), userLoginEvent);
		if (log.isDebugEnabled()) {
			log.debug("Sending UserLoginEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}
	
	public void startUserLockoutEvent(UserLockoutEvent userLockoutEvent) {
		if(!isClusterEnabled())
			return;		
		
		UserLockoutClusterEvent event = new UserLockoutClusterEvent(clusterInfoGatherer.getNodeId(), userLockoutEvent);
		if (log.isDebugEnabled()) {
			log.debug("Sending UserLockoutEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}
	
	public void startTriggerHealthEvent(TriggerHealthEvent triggerHealthEvent) {
		if(!isClusterEnabled())
			return;
		
		TriggerHealthClusterEvent event = new TriggerHealthClusterEvent(clusterInfoGatherer.getNodeId(), triggerHealthEvent);
		if (log.isDebugEnabled()) {
			log.debug("Sending triggerHealthEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}
	
	public void startKillLocalJobEvent(String runId, long timeoutMs, boolean sysKill) {
		if(!isClusterEnabled())
			return;
		
		RunClusterEvent event = new RunClusterEvent(clusterInfoGatherer.getNodeId(), runId, timeoutMs, sysKill);
		if (log.isDebugEnabled()) {
			log.debug("Sending killKobEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}

	public void startKillLocalJobsEvent(String jobId, JobFilter filter, boolean sysKill) {
		if(!isClusterEnabled())
			return;
		JobFilterClusterEvent event = new JobFilterClusterEvent(clusterInfoGatherer.getNodeId(), jobId, filter, sysKill);
		if (log.isDebugEnabled()) {
			log.debug("Sending killLocalJobsEvent: " + event.getSourceDescription());
		}
		asyncMessaging.multicast(event);
	}
	
	public void startOAuth2ConnectionAuthorization(String connectionId, OAuth2ClientConfig clientConfig) {
		if (!isClusterEnabled())
			return;
		
		OAuth2ClusterEvent event = new OAuth2ClusterEvent(clusterInfoGatherer.getNodeId(), connectionId, clientConfig);
		
		if (log.isDebugEnabled()) {
			log.debug("Sending oAuth2AuthorizationStarted: " + event.getSourceDescription());
		}
		
		asyncMessaging.multicast(event);
	}
	
	/**
	 * Sends cluster event to reset cached secrets etc. in Secret Manager
	 */
	public void startEventResetSecretManagerCache() {
		if (!isClusterEnabled())
			return;

		GenericClusterEvent event = new GenericClusterEvent(clusterInfoGatherer.getNodeId());
		
		asyncMessaging.multicast(event);
	}
	
	/**
	 * Sends cluster event to other cluster nodes to synchronize cluster dataset
	 * (content and metadata specified by parameters).
	 */
	public void startDataSetContentModified(DataSet dataSet, boolean computeFileId, boolean computeMetaField, boolean evictCache) {
		if (!isClusterEnabled())
			return;
		
		DataSetClusterEvent event = new DataSetClusterEvent(clusterInfoGatherer.getNodeId(), dataSet, computeFileId, computeMetaField, evictCache);
		asyncMessaging.multicast(event);
	}

	private boolean isClusterEnabled() {
		// Boolean.TRUE.equals treats a null switch value as disabled.
		return Boolean.TRUE.equals(clusterInfoGatherer.isClusterSwitchEnabled());
	}
	
}
