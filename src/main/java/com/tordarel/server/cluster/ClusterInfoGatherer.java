/*
 * Builds and keeps this server node's view of the cluster. getCurrentNodeInfo assembles a NodeInfo
 * snapshot of the local node (load, memory, locks, license, workers, time shift to the database
 * clock, health messages) and stores it in the shared nodesInfo map. Heartbeats from other nodes
 * arrive through processIncommingAsyncMessage, are republished as server events, and come back
 * through notifyListener into processNodeInfo, which checks licenses and stores them in the same
 * map. getAllAccessibleNodesInfo merges database NodeRun and NodeStatus records with those
 * NodeInfos and, when asked, with NodeInfos fetched in parallel over HTTP.
 */
package com.tordarel.server.cluster;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.DismissedMessagesManager;
import com.tordarel.server.Msg;
import com.tordarel.server.cache.ClassLoadersContainer;
import com.tordarel.server.cluster.event.DataSetClusterEvent;
import com.tordarel.server.cluster.event.GenericClusterEvent;
import com.tordarel.server.cluster.event.GoingDownClusterEvent;
import com.tordarel.server.cluster.event.HeartBeatClusterEvent;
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
import com.tordarel.server.cluster.nodeapi.AuthenticatedRequestExecutor;
import com.tordarel.server.cluster.nodeapi.AuthenticatedRequestExecutor.TimeoutSettings;
import com.tordarel.server.cluster.nodeapi.NodeApiCall;
import com.tordarel.server.cluster.nodeapi.ParallelClusterInvoker;
import com.tordarel.server.cluster.synchronizer.Lock;
import com.tordarel.server.cluster.synchronizer.Synchronizer;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.dataservice.security.HttpServerManager;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.events.types.UserChangedEvent;
import com.tordarel.server.events.types.UserGroupChangedEvent;
import com.tordarel.server.events.types.UserLockoutEvent;
import com.tordarel.server.events.types.UserLoginEvent;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.authority.TemporalRunIdGenerator;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.listing.NodeRunFilter;
import com.tordarel.server.facade.api.listing.NodeRunOrder;
import com.tordarel.server.facade.api.listing.NodeStatusFilter;
import com.tordarel.server.facade.api.listing.NodeStatusOrder;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.misc.NodeFeedBack;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.facade.api.resp.NodeStats;
import com.tordarel.server.job.queue.JobQueue;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.NodeRun;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.NodeStatus.Status;
import com.tordarel.server.security.SecureParamEncryptorManager;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.system.PerformanceCollector;
import com.tordarel.server.system.SystemInformationManager;
import com.tordarel.server.system.SystemUsageInfo;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.WorkerNodeStatus;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Message.DismissibleId;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.errors.WorkerShutdownException;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl.WorkerState;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.DirectMemoryUtils;
import org.jetel.util.string.UnicodeBlanks;
import org.springframework.beans.factory.InitializingBean;

/**
 * A single instance holds the cluster-wide node map that other components read through its
 * getters. It is also a server event listener and an initializing bean. afterPropertiesSet needs
 * nodeId and security to be set first, and getCurrentNodeInfo dereferences most injected
 * collaborators without null checks. Of the injected services, only secureParametersEncryptor may
 * be left unset.
 */
public class ClusterInfoGatherer implements ServerEventListener, InitializingBean {

	public static final String BEAN_NAME = "clusterInfoGatherer";
	
	/**
	 * Node-status and heartbeat traffic goes to a separately named logger, while the class logger
	 * carries the time-shift notes, so each can be configured on its own.
	 */
	private static final Logger nodeStatusLogger = LogManager.getLogger("NodeStatusLogger");
	private static final Logger classLogger = LogManager.getLogger(ClusterInfoGatherer.class);

	/**
	 * Read again on every isClusterEnabled and isClusterSwitchEnabled call, so a change takes
	 * effect at once. The literal values true and false force the mode; any other value, or no
	 * value, leaves the decision to the license.
	 */
	public static final String CLUSTER_ENABLED_PROPERTY = "cluster.enabled";
	public static final String NODE_ID_PROPERTY = "cluster.node.id";
	public static final String HTTP_URL_PROPERTY = "cluster.http.url";
	public static final String SEND_INFO_INTERVAL_PROPERTY = "cluster.node.sendinfo.interval";
	public static final String SEND_INFO_FULL_INTERVAL_PROPERTY = "cluster.node.sendinfo.full.interval";
	public static final String REMOVE_INTERVAL_PROPERTY = "cluster.node.remove.interval";
	public static final String SHARED_SANDBOXES_PATH_PROPERTY = "cluster.shared_sandboxes_path";
	/**
	 * Tolerated difference in milliseconds between this node's clock and the database clock. It is
	 * read once, on the first getCurrentNodeInfo call, and kept in maxTimeShift.
	 */
	public static final String MAX_TIME_SHIFT_PROPERTY = "cluster.max_allowed_time_shift_between_nodes";
	/**
	 * Given in hours. updateHeartBeatHistory converts it to milliseconds for the stats window, so
	 * 24 becomes an 86,400,000 ms window.
	 */
	public static final String SEND_INFO_STATS_INTERVAL_PROPERTY = "cluster.node.sendinfo.stats.interval";
	public static final String MONITORING_MODULE_ID = "monitoringModuleId";
	
	/**
	 * Both timeouts are read on each sync NodeInfo request in fetchSyncInfos and applied only to
	 * the thread running that request.
	 */
	public static final String CONNECT_TIMEOUT_PROPERTY = "cluster.sync.connection.nodeInfo.connectTimeout";
	public static final String READ_TIMEOUT_PROPERTY = "cluster.sync.connection.nodeInfo.readTimeout";
	
	/**
	 * These constants are message keys. They are passed to Message.createKeyMsg or to Msg.getMsg,
	 * never shown as the text itself.
	 */
	private static final String MSG_INVALID_NODE_TOO_MANY_NODES = "MSG_INVALID_NODE_TOO_MANY_NODES";
	private static final String MSG_INVALID_NODE_TOO_MANY_CPUS = "MSG_INVALID_NODE_TOO_MANY_CPUS";
	private static final String MSG_INVALID_NODE_LICENSE_DOESNT_ALLOW_CLUSTERING = "MSG_INVALID_NODE_LICENSE_DOESNT_ALLOW_CLUSTERING";
	private static final String MSG_INVALID_NODE_OBSOLETE_HEARTBEAT = "MSG_INVALID_NODE_OBSOLETE_HEARTBEAT";
	public static final String MSG_INVALID_NODE_SYNC_NOT_READY_YET = "MSG_INVALID_NODE_SYNC_NOT_READY_YET";
	public static final String MSG_INVALID_NODE_ASYNC_NOT_READY_YET = "MSG_INVALID_NODE_ASYNC_NOT_READY_YET";
	private static final int MAX_ERROR_LOG_INTERVAL_SECONDS = 20;
	private static final String MSG_INVALID_NODE_MISSING_PROPERTTY_CLUSTER_HTTP_URL = "MSG_INVALID_NODE_MISSING_PROPERTTY_CLUSTER_HTTP_URL";
	private static final String MSG_INVALID_NODE_NOT_CHECKED_YET = "MSG_INVALID_NODE_NOT_CHECKED_YET";
	private static final String MSG_INVALID_NODE_DIFFERENT_LICENSE_CPUS = "MSG_INVALID_NODE_DIFFERENT_LICENSE_CPUS";
	private static final String MSG_INVALID_NODE_DIFFERENT_LICENSE_NODES = "MSG_INVALID_NODE_DIFFERENT_LICENSE_NODES";
	private static final String MSG_INVALID_NODE_LICENSE_ISNT_LOADED_YET = "MSG_INVALID_NODE_LICENSE_ISNT_LOADED_YET";
	private static final String MSG_INVALID_NODE_JOB_QUEUE_EMERGENCY_MODE = "MSG_INVALID_NODE_JOB_QUEUE_EMERGENCY_MODE";
	private static final String MSG_INVALID_NODE_JOB_QUEUE_CPU_LOAD_NOT_DETECTED = "MSG_INVALID_NODE_JOB_QUEUE_CPU_LOAD_NOT_DETECTED";
	private static final String MSG_INVALID_NODE_CANT_COMPARE_LICENSES_NOT_LOADED_YET = "MSG_INVALID_NODE_CANT_COMPARE_LICENSES_NOT_LOADED_YET";
	private static final String MSG_INVALID_NODE_LICENSES_IS_NOT_VALID = "MSG_INVALID_NODE_LICENSES_IS_NOT_VALID";
	private static final String MSG_INVALID_NODE_NOT_READY_YET = "MSG_INVALID_NODE_NOT_READY_YET";
	
	private static final String MSG_ERR_MORE_STANDALONE_SERVERS = "MSG_ERR_MORE_STANDALONE_SERVERS";
	
	private static final String MSG_WARN_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED = "MSG_WARN_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED";
	private static final String MSG_WARN_NON_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED = "MSG_WARN_NON_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED";
	
	private static final String MSG_NODE_NO_AVAILABLE_WORKERS_WORKER_NOT_RUNNING = "MSG_NODE_NO_AVAILABLE_WORKERS_WORKER_NOT_RUNNING";
	private static final String MSG_WORKER_SUSPENDED = "MSG_WORKER_SUSPENDED";
	private static final String MSG_WORKER_STOPPING = "MSG_WORKER_STOPPING";
	private static final String MSG_WORKER_STARTING = "MSG_WORKER_STARTING";
	
	private static final String MSG_TEMP_SPACE_ALMOST_FULL = "MSG_TEMP_SPACE_ALMOST_FULL";
	private static final String MSG_TEMP_SPACE_FULL = "MSG_TEMP_SPACE_FULL";

	/**
	 * Null until the first getCurrentNodeInfo call reads MAX_TIME_SHIFT_PROPERTY. After that the
	 * property is never read again.
	 */
	private Long maxTimeShift;
	
	/**
	 * Supplies the async messaging info and the node's async address. getCurrentNodeInfo and
	 * getNodeAsyncUrl use it without a null check.
	 */
	private IAsyncMessaging asyncMessaging;
	private ClassLoadersContainer classLoadersContainer;
	private ServerConfiguration configuration;
	private ClusterEventCreator clusterEventCreator;
	private ClusterConnector clusterConnector;
	private EventListenerManager eventListenerManager;
	private ServerLicenseManager licenseManager;
	private JobRegistry localExecutionManager;
	private NodeStatusManager nodeStatusManager;
	private PerformanceCollector performanceCollector;
	private TemporalRunIdGenerator temporalRunIdGenerator;
	private ServerEventNotificator serverEventNotificator;
	private SecurityService security;
	private Synchronizer synchronizer;
	private SuspensionManager suspensionManager;
	private SecureParamEncryptorManager secureParametersEncryptor;
	private TempSpaceManager tempSpaceManager;
	private ParallelClusterInvoker parallelClusterInvoker;
	private SystemInformationManager systemInformationManager;
	private WorkerManager workerManager;
	private HttpServerManager httpServerManager;
	private DismissedMessagesManager dismissedMessagesManager;
	
	private JobQueue jobQueue;
	
	/**
	 * Maps message text to the last time logThrottled wrote it at info level. Entries are never
	 * removed, so every distinct text keeps its entry for the life of the instance.
	 */
	private Map<String, Long> lastErrorLogTimes = new HashMap<>();
	
	/**
	 * Platform JVM beans, sampled on each getCurrentNodeInfo call for heap, non-heap, thread,
	 * loaded-class and processor counts.
	 */
	private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
	private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	private ClassLoadingMXBean classLoadingBean = ManagementFactory.getClassLoadingMXBean();
	private OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

	/**
	 * This node's id. processNodeInfo, checkObsoleteNodesInfo and the processMessage filters
	 * compare incoming names against it, and they call methods on it, so it must be set before any
	 * message arrives.
	 */
	private String nodeId;
	private String clusterGroupName;
	
	private String nodeHttpUrl;
	private ClusterProxy clusterProxy;
	private PersistenceService persistenceService;

	/**
	 * Ids of nodes whose full license check is running in processNodeInfo. Another heartbeat for
	 * the same id arriving during the check returns early.
	 */
	private  Set<String> nodesBeingChecked = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Holds the latest NodeInfo per node id, this node included. The synchronized wrapper guards
	 * single calls, but iterating over it needs the map's own lock, which getNodesInfoList,
	 * getRunningJobsInfo and removeUnavailableNode take.
	 */
	private  Map<String, NodeInfo> nodesInfo = Collections.synchronizedMap(new HashMap<String, NodeInfo>());
	/**
	 * Both history maps are keyed by node run id, not node id. A restarted node with a new run id
	 * therefore starts fresh buffers, while the old run's buffers stay in the map, and
	 * checkObsoleteStats only evicts their expired entries.
	 */
	private  Map<Long, TimeWindowBuffer<NodeInfo>> heartBeatHistories = Collections.synchronizedMap(new HashMap<Long, TimeWindowBuffer<NodeInfo>>());
	private  Map<Long, TimeWindowBuffer<NodeStats>> statsHistories = Collections.synchronizedMap(new HashMap<Long, TimeWindowBuffer<NodeStats>>());
	/**
	 * Result of the last getAllAccessibleNodesInfo call, and null until the first one.
	 * getNodeHttpUrl, isSuspendedNode and applyPreviousSyncInfos read it as a cached fallback.
	 */
	private List<NodeInfoHolder> lastAccessibleNodesInfo = null;
	/**
	 * The last snapshot built by getCurrentNodeInfo. getNodeInfo() returns it without rebuilding.
	 */
	private NodeInfo currentNodeInfoCache;
	
	/**
	 * Both readiness flags are only ever set to true, through setAsyncMessagingReady and
	 * setSyncMessagingReady. The async flag also gates the time-shift measurement in
	 * getCurrentNodeInfo.
	 */
	private boolean asyncMessagingReady = false;
	private boolean syncMessagingReady;
	/**
	 * The last persisted status of this node. It supplies worker availability and the running
	 * check that gates worker-state messages, and it can be null.
	 */
	private NodeStatus lastNodeStatus; 
	private NodeRun nodeRun;
	
	/**
	 * Counts down once per getCurrentNodeInfo call. At 0 the database time is read and the counter
	 * resets to 20, so the measurement runs on calls 1, 21, 41 and so on.
	 */
	private int currentInfoCallCounter = 0;
	/**
	 * Local time minus database time in milliseconds, positive when this clock is ahead. Between
	 * measurements it keeps its last value.
	 */
	private long timeshift;
	private long timeshiftRequestDuration;
	
	/**
	 * Built from this instance's hashCode. afterPropertiesSet registers it as trusted, and every
	 * snapshot carries it, so receiving nodes can register it through processNodeInfo.
	 */
	private final String hash;

	/**
	 * The time-shift log in getCurrentNodeInfo is skipped until System.nanoTime passes this value.
	 * After each log it moves one hour ahead.
	 */
	private long nextTimeZoneCheck;
	private static final long TIMEZONE_CHECK_INTERVAL_NANOS = TimeUnit.HOURS.toNanos(1);
	
	/**
	 * Text set from outside through setJgroupsConfigException, null when unset. It is copied into
	 * every snapshot.
	 */
	private String jgroupsConfigException = null;
	
	public ClusterInfoGatherer() {
		// generating per-run hash
		hash = Integer.toString(hashCode());
	}
	
	/**
	 * Copies the values while holding the map's lock, so callers can iterate the list while
	 * heartbeats keep changing nodesInfo.
	 */
	public List<NodeInfo> getNodesInfoList() {
		List<NodeInfo> result;
		synchronized (nodesInfo) {
			result = new ArrayList<NodeInfo>(nodesInfo.values());
		}
		return result;
	}

	public List<NodeInfo> getReadyNodesList() {
		return getReadyNodesList(false);
	}
	
	/**
	 * Works in two passes. The first drops invalid nodes, and suspended ones unless
	 * includeSuspended is set, then keeps the nodes that have an available worker. If none pass,
	 * it falls back to nodes with a worker whose state reports alive. Example: node A has no
	 * available worker but one alive worker, and node B is invalid; the first pass is empty, so
	 * the result is A from the fallback.
	 */
	public List<NodeInfo> getReadyNodesList(boolean includeSuspended) {
		List<NodeInfo> nodes = new ArrayList<NodeInfo>(nodesInfo.size());
		for (NodeInfo nodeInfo : nodesInfo.values()) {
			if (!nodeInfo.isInvalidNode() && (!nodeInfo.isSuspendedNode() || includeSuspended)) {
				nodes.add(nodeInfo);
			}
		}
		
		List<NodeInfo> readyNodes = new ArrayList<NodeInfo>();
		
		// first we look for nodes with an available worker
		for (NodeInfo info : nodes) {
			if (!info.isNoAvailableWorker()) {
				readyNodes.add(info);
			}
		}
		
		// when there is no ready node detected, we fallback to node with running worker eventhough it has all workers disabled
		if (readyNodes.isEmpty()) {
			for (NodeInfo info : nodes) {
				for (WorkerStatus workerStatus : info.getWorkerStatus()) {
					if (workerStatus.getState().isWorkerAlive()) {
						readyNodes.add(info);
					}
				}
			}
		}
		return readyNodes;
	}
	
	/**
	 * Creates NodeInfo describing the current node.
	 */
	public synchronized NodeInfo getCurrentNodeInfo() {
		
		// The method is synchronized on this instance, so concurrent callers build snapshots one
		// at a time and the counter and time-shift fields change together. The result is cached in
		// currentNodeInfoCache and also stored in nodesInfo under this node's id.
		SystemUsageInfo systemUsageInfo = systemInformationManager.getSystemUsage();
		NodeInfo nodeInfo = new NodeInfo(nodeId, asyncMessagingReady, syncMessagingReady);
		nodeInfo.setHash(hash);
		
		// setting CPU load average
		double systemCpuLoad = systemInformationManager.computeSystemCpuLoadAverage();
		double serverProcessCpuLoad = systemInformationManager.computeProcessCpuLoadAverage();
		Double workerProcessCpuLoad =  performanceCollector.getLastPerformanceRecord().getWorkerProcessCpuLoad();
		if (workerProcessCpuLoad == null) {
			workerProcessCpuLoad = 0.0;
		}
		// Takes the larger of the system load and the combined server-plus-worker process load,
		// which is capped at 1.0. For system 0.4, server 0.3 and worker 0.5, the result is
		// max(0.4, min(0.8, 1.0)) = 0.8. For server 0.7 and worker 0.6, the combined value is
		// capped at 1.0.
		nodeInfo.setSystemCpuLoadAverage(Math.max(systemCpuLoad, Math.min(serverProcessCpuLoad + workerProcessCpuLoad, 1.0)));
		
		if (currentInfoCallCounter == 0) {
			if (asyncMessagingReady) {
				// this call is little time-expensive, so it is done only once per 20 calls
				long currentTimeMillis = System.currentTimeMillis();
				Date getTimeOfClusterSystem = null;
				
				// The database time is read up to twice. If both tries fail, the local clock
				// replaces it below, which makes the shift about 0.
				try {
					getTimeOfClusterSystem = persistenceService.getDateTimeOfPersistenceSystem();
				} catch (Exception e) {
					nodeStatusLogger.debug("First try to get persistence system time failed", e);
					
					try {
						getTimeOfClusterSystem = persistenceService.getDateTimeOfPersistenceSystem();
					} catch (Exception e2) {
						nodeStatusLogger.warn("Second try to get persistence system time failed", e);
					}
					
				}
				// Round-trip time of the lookup, retry included. It is published beside the shift
				// and bounds how far the measured shift may be off.
				this.timeshiftRequestDuration = System.currentTimeMillis() - currentTimeMillis;
				
				if (getTimeOfClusterSystem == null) {
					nodeStatusLogger.warn("Cannot obtain DB server time; using local node time;");
					getTimeOfClusterSystem = new Date();
				}
				// If the local clock reads 10:00:05.000 and the database reads 10:00:00.000, the
				// shift is +5000 ms.
				timeshift = System.currentTimeMillis() - getTimeOfClusterSystem.getTime();
			}
			// the time shift is measured again after 20 calls
			currentInfoCallCounter = 20;
		} 
		
		nodeInfo.setTimeshift(timeshift);
		nodeInfo.setTimeshiftRequestDuration(timeshiftRequestDuration);
		
		currentInfoCallCounter--;
		
		// Class-loader cache, SSL connector and lock data are taken fresh from their owners on
		// every snapshot.
		nodeInfo.setClassLoadersCacheInfo(classLoadersContainer.getClassLoadersCacheInfo());

		nodeInfo.setSslConnectorsInfo(httpServerManager.getServerConnectorsInfo());
		
		List<Lock> locks = synchronizer.getOwnActiveLocks();
		nodeInfo.setActiveLocks(locks.toArray(new Lock[0]));
		
		Map<com.tordarel.server.persistent.AbstractEventListener.EventSourceType, List<Long>> activeEventListeners = eventListenerManager.getEventListenersActiveLocally();
		nodeInfo.setActiveEventListenersMap(activeEventListeners);
		
		nodeInfo.setFreeTmpSpace(calculateFreeTmpSpace(nodeInfo));
		
		// Each getHeapMemoryUsage call takes a new sample, so used, committed and max can come
		// from slightly different moments.
		nodeInfo.setHeapMemUsed(memoryBean.getHeapMemoryUsage().getUsed());
		nodeInfo.setHeapMemCommitted(memoryBean.getHeapMemoryUsage().getCommitted());
		nodeInfo.setHeapMemMax(memoryBean.getHeapMemoryUsage().getMax());

		nodeInfo.setSystemUsage(systemUsageInfo);
		
		nodeInfo.setNonHeapMemUsed(memoryBean.getNonHeapMemoryUsage().getUsed());
		nodeInfo.setNonHeapMemCommitted(memoryBean.getNonHeapMemoryUsage().getCommitted());
		
		nodeInfo.setDirectMemUsed(DirectMemoryUtils.getDirectMemoryUsage());
		
		// A negative maximum means no direct-memory limit is known, and the current total capacity
		// is reported instead.
		long maxDirectMemorySize = DirectMemoryUtils.getDirectMemoryMaxSize();
		nodeInfo.setDirectMemMax(maxDirectMemorySize);
		nodeInfo.setDirectMemTotal(maxDirectMemorySize >= 0 ? maxDirectMemorySize : DirectMemoryUtils.getDirectMemoryTotalCapacity());
		
		nodeInfo.setLoadedClassCount(classLoadingBean.getLoadedClassCount());
		nodeInfo.setCpusAvailable(osBean.getAvailableProcessors());
		nodeInfo.setThreadCount(threadBean.getThreadCount());

		// Async messaging info, job-queue state, running jobs from the registry, this node's URL
		// and invalidated session tokens all travel with every heartbeat.
		nodeInfo.setAsyncMessagingInfo(asyncMessaging.getInfo());
		
		nodeInfo.setJobQueueEnabled(jobQueue.isEnabled());
		
		
		// Node status
		localExecutionManager.injectStatusInfo(nodeInfo);
		
		// node URL
		nodeInfo.setHttpUrl(getNodeHttpUrl());

		// invalid session tokens
		nodeInfo.setInvalidSessionTokens(security.getInvalidSessionTokens());
				
		// Loading the license is retried on every snapshot, so a license that becomes available
		// later appears without a restart.
		licenseManager.tryToLoadLicense();
		
		// License details are filled only when isLicenseLoaded is true. The loaded flag set below
		// comes from the separate isLoaded call.
		if (licenseManager.isLicenseLoaded()) {
			nodeInfo.setLicenseMaxClusterNodes(licenseManager.getMaxClusterNodes());
			nodeInfo.setLicenseProcessorsNumber(licenseManager.getMaxCpus());
			nodeInfo.setLicenseRegistrationCode(licenseManager.getRegistrationCode());
			nodeInfo.setLicenseLocation(licenseManager.getLicenseLocation());
		}
		nodeInfo.setLicenseLoaded(licenseManager.isLoaded());
		
		// Passes on the run-id range currently held by this node's generator.
		nodeInfo.setLowerRunIdBoundary(temporalRunIdGenerator.getLowerBoundary());
		nodeInfo.setUpperRunIdBoundary(temporalRunIdGenerator.getUpperBoundary());
			
		nodeInfo.setSuspendedNode(suspensionManager.isSuspendedNode());
		if (this.nodeRun != null) {
			nodeInfo.setNodeRunId(this.nodeRun.getId());
		}
		
		nodeInfo.setWorkerStatus(workerManager.getWorkerStatuses());
		// Worker availability comes from the last persisted node status. If there is no status, or
		// it has no availability value, the NodeInfo keeps its default.
		if (lastNodeStatus != null && lastNodeStatus.getWorkerAvailable() != null) {
			nodeInfo.setNoAvailableWorker(!lastNodeStatus.getWorkerAvailable());
		}
		nodeInfo.setWorkerEnabled(workerManager.isWorkerEnabled());
		
		// Worker-state messages are added only while this node's status is running and its worker
		// is enabled. An error state takes precedence over the specific state, and RUNNING adds
		// nothing. A WorkerShutdownException becomes an error message with the exception's text.
		if (lastNodeStatus != null && lastNodeStatus.getStatus().isRunning() && workerManager.isWorkerEnabled()) {
			try {
				WorkerStatus workerStatus = workerManager.getWorkerState().getStatus();
				if (!WorkerState.RUNNING.equals(workerStatus.getState())) {
					if (workerStatus.isInErrorState()) {
						nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_NODE_NO_AVAILABLE_WORKERS_WORKER_NOT_RUNNING));
					} else if (WorkerState.SUSPENDED.equals(workerStatus.getState())) {
						nodeInfo.addMessage(Message.createKeyMsg(MessageType.warn, MSG_WORKER_SUSPENDED));
					} else if (WorkerState.STOPPING.equals(workerStatus.getState())) {
						nodeInfo.addMessage(Message.createKeyMsg(MessageType.warn, MSG_WORKER_STOPPING));
					} else if (WorkerState.STARTING.equals(workerStatus.getState())) {
						nodeInfo.addMessage(Message.createKeyMsg(MessageType.info, MSG_WORKER_STARTING));
					}
				}
			} catch (WorkerShutdownException e) {
				nodeInfo.addMessage(Message.createTextMsg(MessageType.error, e.getMessage()));
			}
		}
		
		// The feedback lists every other node this node holds as invalid, with that node's
		// messages as text, so peers receiving this snapshot learn how this node sees them.
		List<NodeInfo> nodesInfoList = getNodesInfoList();
		for (NodeInfo otherNodeInfo : nodesInfoList) {
			if (otherNodeInfo.isInvalidNode() && !nodeId.equals(otherNodeInfo.getNodeId())) {
				nodeInfo.addNodeFeedBack(new NodeFeedBack(otherNodeInfo.getNodeId(), true, "" + otherNodeInfo.getMessages()));
			}
		}

		// Generic node health checks
		if (!licenseManager.isLoaded()) {
			// A missing license marks the whole snapshot as failed, not just adds a message.
			nodeInfo.setCheckFailed(true);
			nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_INVALID_NODE_LICENSE_ISNT_LOADED_YET));
		}
		
		if (isClusterEnabled()) {
			// cluster-specific tests
			if (licenseManager.isLoaded() && !licenseManager.isClustering()) {
				// Clustering not allowed by the license
				nodeInfo.setCheckFailed(true);
				nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_INVALID_NODE_LICENSE_DOESNT_ALLOW_CLUSTERING));
			}
			// Messaging readiness and a missing URL are reported separately only when the license
			// allows more than one node. Otherwise, and when clustering is off, only async
			// readiness is reported, under a single not-ready key.
			if (isClusterMultipleNodeAllowed()) {
				if (!isAsyncMessagingReady()) {
					nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_INVALID_NODE_ASYNC_NOT_READY_YET));
				}
				if (!isSyncMessagingReady()) {
					nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_INVALID_NODE_SYNC_NOT_READY_YET));
				}
				if (UnicodeBlanks.isBlank(getNodeHttpUrl())) {
					// with a single known node, a missing URL is only a warning
					if (nodesInfoList.size() > 1) {
						nodeInfo.setCheckFailed(true);
						nodeInfo.addMessage(Message.createKeyMsg(
								MessageType.error, 
								MSG_INVALID_NODE_MISSING_PROPERTTY_CLUSTER_HTTP_URL));
					} else {
						nodeInfo.addMessage(Message.createKeyMsg(
								MessageType.warn, 
								MSG_INVALID_NODE_MISSING_PROPERTTY_CLUSTER_HTTP_URL));
					}
				}
			} else {
				// cluster enabled, but multiple nodes not allowed
				if (!isAsyncMessagingReady()) {
					nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_INVALID_NODE_NOT_READY_YET));
				}
			}
		} else {
			// cluster switched OFF
			if (!isAsyncMessagingReady()) {
				nodeInfo.addMessage(Message.createKeyMsg(MessageType.error, MSG_INVALID_NODE_NOT_READY_YET));
			}
		}
		
		// This is the shift stored in the snapshot, so it can be up to 19 calls old.
		long usedTimeShift = nodeInfo.getTimeshift();
		if (this.maxTimeShift == null) {
			// reading property, done only once
			this.maxTimeShift = configuration.getLongProperty(MAX_TIME_SHIFT_PROPERTY);
		}
		
		// Warn user when the time shift is too big, but not more often than once per hour
		long absTimeShift = Math.abs(usedTimeShift);
		// Both directions count. A clock 8000 ms behind exceeds a 5000 ms limit just as one 8000
		// ms ahead does.
		if (absTimeShift > this.maxTimeShift) {
			long now = System.nanoTime();
			if (this.nextTimeZoneCheck < now) {
				this.nextTimeZoneCheck = now + TIMEZONE_CHECK_INTERVAL_NANOS;
				// if the time shift is in the range of whole hours ± maxTimeShift, it is just a different time zone
				long timeShiftRemainderMillis = absTimeShift % TimeUnit.HOURS.toMillis(1);
				long timeShiftNoHoursDistanceMillis = Math.min(timeShiftRemainderMillis, TimeUnit.HOURS.toMillis(1) - timeShiftRemainderMillis);
				if (timeShiftNoHoursDistanceMillis > this.maxTimeShift) {
					classLogger.warn("Time difference between DB and CloverDX Server is too long: {}ms. System time should be synchronized with DB server.", usedTimeShift);
				} else {
					classLogger.info("Time difference between DB and CloverDX Server is {}ms. DB server is probably in a different time zone.", usedTimeShift); 
				}
			}
		}
		
		// The duplicate-name warning applies only when clustering is off, where two servers
		// sharing one name conflict.
		if (!isClusterEnabled()) {
			if (nodeStatusManager.isThereAnotherNodeWithSameName()) {
				nodeInfo.addMessage(Message.createKeyMsg(MessageType.warn, MSG_ERR_MORE_STANDALONE_SERVERS));
			}
		}
		
		nodeInfo.setCoreLowOnMemory(jobQueue.isCoreLowOnMemory());
		nodeInfo.setWorkerLowOnMemory(jobQueue.isWorkerLowOnMemory());
		// Job-queue warnings are added only when the queue is enabled. Each gets a dismissible id
		// made of its key and the monitoring module, so the user can hide it.
		if (nodeInfo.isJobQueueEnabled()) {
			if (nodeInfo.isLowOnMemory()) {
				Message message = Message.createKeyMsg(MessageType.warn, MSG_INVALID_NODE_JOB_QUEUE_EMERGENCY_MODE);
				message.setDismissibleId(new DismissibleId(MSG_INVALID_NODE_JOB_QUEUE_EMERGENCY_MODE, MONITORING_MODULE_ID));
				message.setEscape(false);
				nodeInfo.addMessage(message);
			}
			
			nodeInfo.setQueueCpuLoadDetectionWorking(jobQueue.isCpuLoadDetectionWorking());
			if (!nodeInfo.isQueueCpuLoadDetectionWorking()) {
				Message message =  Message.createKeyMsg(MessageType.warn, MSG_INVALID_NODE_JOB_QUEUE_CPU_LOAD_NOT_DETECTED);
				message.setDismissibleId(new DismissibleId(MSG_INVALID_NODE_JOB_QUEUE_CPU_LOAD_NOT_DETECTED, MONITORING_MODULE_ID));
				message.setEscape(false);
				nodeInfo.addMessage(message);
			}
		}
		
		nodeInfo.setJgroupsConfigException(jgroupsConfigException);
		
		//Used memory check
		checkMemory(nodeInfo);
		
		addSecureParamMessages(nodeInfo);
		
		// The cache is replaced before the store call, so getNodeInfo() already returns this
		// snapshot when storeNodeInfo runs.
		currentNodeInfoCache = nodeInfo;
		
		storeNodeInfo(nodeInfo.getNodeId(), nodeInfo);
		return nodeInfo;
	}
	
	/**
	 * Calculates free space in the node's temp directory.
	 * Also issues error messages if the temp is full or almost full.
	 * @return free space in bytes
	 */

	private long calculateFreeTmpSpace(NodeInfo nodeInfo) {
		// Sums the free bytes of all local temp spaces. A space reporting a total of 0 is skipped
		// in both the sum and the check, which also avoids a division by zero.
		List<TempSpaceInfo> tempSpaces = tempSpaceManager.localTempSpacesInfo();
		
		long freeSpace = 0;
		for (TempSpaceInfo tempSpaceInfo : tempSpaces) {
			if (tempSpaceInfo.getTotalSpace() == 0) {
				continue;
			}
			freeSpace += tempSpaceInfo.getFreeSpace();
			
			// The percentage is integer and rounded down. For a total of 1000: free 95 gives
			// 905*100/1000 = 90, with no message; free 89 gives 91, an almost-full warning with
			// 91; free 0 gives 100, a full error.
			long usedSpacePercentage = (tempSpaceInfo.getTotalSpace() - tempSpaceInfo.getFreeSpace()) * 100 / tempSpaceInfo.getTotalSpace();
			if (usedSpacePercentage > 90) {
				Message message;
				if (usedSpacePercentage >= 100) {
					message = Message.createKeyMsg(MessageType.error, MSG_TEMP_SPACE_FULL)
							.addParam(tempSpaceInfo.getResolvedPath());
				} else {
					message = Message.createKeyMsg(MessageType.warn, MSG_TEMP_SPACE_ALMOST_FULL)
							.addParam(tempSpaceInfo.getResolvedPath())
							.addParam(usedSpacePercentage);
					// The dismissible id includes the temp space's id, so dismissing the warning
					// for one space leaves the others visible. The full error gets no dismissible
					// id.
					message.setDismissibleId(new DismissibleId(MSG_TEMP_SPACE_ALMOST_FULL + "_" + tempSpaceInfo.getId(), MONITORING_MODULE_ID));
				}
				nodeInfo.addMessage(message);
			}
		}
		return freeSpace;
	}
	
	/**
	 * Compares the heap and non-heap sizes recorded in the node run, divided by 1,048,576 to get
	 * MB, with the configured minimums. For example, 1,073,741,824 bytes is 1024, which warns
	 * against a minimum of 2048. A non-heap value of 0 or less is skipped. Without a node run
	 * nothing is checked.
	 */
	private void checkMemory(NodeInfo currentNodeInfo) {
		//this can be null
		if (nodeRun != null) {
			long minHeap = configuration.getLongProperty("server.env.min_heap_memory");
			long availableHeapMemoryBytes = nodeRun.getAvailableMemoryHeap() / 1048576L;
			if (availableHeapMemoryBytes < minHeap) {
				Message message = Message.createKeyMsg(MessageType.warn, MSG_WARN_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED)
						.addParam(availableHeapMemoryBytes)
						.addParam(minHeap);
				message.setDismissibleId(new DismissibleId(MSG_WARN_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED, MONITORING_MODULE_ID));
				currentNodeInfo.addMessage(message);
			}
			
			long minNonHeap = configuration.getLongProperty("server.env.min_nonheap_memory");
			long availableNonHeapMemoryBytes = nodeRun.getAvailableMemoryNonHeap() / 1048576L;
			if (availableNonHeapMemoryBytes > 0 && availableNonHeapMemoryBytes < minNonHeap) {
				Message message = Message.createKeyMsg(MessageType.warn, MSG_WARN_NON_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED)
						.addParam(availableNonHeapMemoryBytes)
						.addParam(minNonHeap);
				message.setDismissibleId(new DismissibleId(MSG_WARN_NON_HEAP_MEM_SIZE_LOWER_THAN_RECOMMENDED, MONITORING_MODULE_ID));
				currentNodeInfo.addMessage(message);
			}
		}
	}

	/**
	 * Skipped when no encryptor was injected. Otherwise the availability response's messages are
	 * copied into the snapshot, or the exception text is added as an error.
	 */
	private void addSecureParamMessages(NodeInfo nodeInfo) {
		if (secureParametersEncryptor != null) {
			try {
				Response<Boolean> result = secureParametersEncryptor.isSecureParamFunctionalityAvailable();
				nodeInfo.addMessages(result);
			} catch (CloverServerException ex) {
				nodeInfo.addMessage(Message.createTextMsg(MessageType.error, ex.getMessage()));
			}
			
		}
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return null;
	}

	/**
	 * Dispatches in a fixed else-if order. Local job events are relayed to the cluster only while
	 * clustering is enabled. Cluster job events update the local registry. Suspend and heartbeat
	 * events go through processNodeInfo. A going-down event removes the node. User events are
	 * relayed as cluster events.
	 */
	@Override
	public void notifyListener(IServerEvent event) {
		// job execution
		if (event instanceof JobServerEvent && isClusterEnabled()) {
			clusterEventCreator.startJobClusterEvent((JobServerEvent) event);
			clusterEventCreator.startEventHeartBeat();
		}
		
		// receive job runtime status
		else if (event instanceof JobClusterEvent) {
			JobClusterEvent jobEvent = (JobClusterEvent) event;
			
			localExecutionManager.updateRunningJobs(jobEvent);
		}
		
		// node suspended
		else if (event instanceof SuspendClusterEvent) {
			SuspendClusterEvent suspendEvent = (SuspendClusterEvent) event;
			processNodeInfo(suspendEvent.getNodeInfo());
		}
		
		// node suspension notification
		else if (event instanceof SuspendNotifyClusterEvent) {
			SuspendNotifyClusterEvent suspendEvent = (SuspendNotifyClusterEvent) event;
			processNodeInfo(suspendEvent.getNodeInfo());
		}
		
		// heartbeat
		else if (event instanceof HeartBeatClusterEvent) {
			HeartBeatClusterEvent heartbeatEvent = (HeartBeatClusterEvent) event;
			processNodeInfo(heartbeatEvent.getNodeInfo());
		}
		
		// node going down
		else if (event instanceof GoingDownClusterEvent) {
			GoingDownClusterEvent goingdownEvent = (GoingDownClusterEvent) event;
			// Removes by the event's source name. The node is stored again on its next heartbeat
			// through processNodeInfo.
			nodesInfo.remove(goingdownEvent.getSourceName());
		}
		
		// license reloaded on another node
		else if (event instanceof ReloadLicenseClusterEvent) {
			ReloadLicenseClusterEvent reloadEvent = (ReloadLicenseClusterEvent) event;
			// Only reload events from other nodes reload licenses here. The call to
			// reinitAsyncMessaging that follows only returns an empty response.
			if (!getNodeId().equals(reloadEvent.getSourceName())) {
				licenseManager.reloadLicenses();
				reinitAsyncMessaging();
			}
		}
		
		// user changed event
		else if (event instanceof UserChangedEvent) {
			UserChangedEvent userChangedEvent = (UserChangedEvent) event;
			clusterEventCreator.startUserChangedEvent(userChangedEvent);
		}
		
		// user logged in event
		else if (event instanceof UserLoginEvent) {
			UserLoginEvent userLoginEvent = (UserLoginEvent) event;
			clusterEventCreator.startUserLoginEvent(userLoginEvent);
		}
		
		// user lockout event
		else if (event instanceof UserLockoutEvent) {
			UserLockoutEvent userLockoutEvent = (UserLockoutEvent) event;
			clusterEventCreator.startUserLockoutEvent(userLockoutEvent);
		}
		
		// user group changed event
		else if (event instanceof UserGroupChangedEvent) {
			UserGroupChangedEvent userGroupChangedEvent = (UserGroupChangedEvent) event;
			clusterEventCreator.startUserGroupChangedEvent(userGroupChangedEvent);
		}
	}
	
	/**
	 * Runs for every heartbeat and suspend event, including this node's own. Session tokens and
	 * the sender's hash are always taken in, but history, logging, checks and storage happen only
	 * for other nodes.
	 */
	private void processNodeInfo(NodeInfo nodeInfo) {
		if (!nodesInfo.containsKey(this.nodeId)) {
			// the current node has to be in nodesInfo before tokens are processed
			getCurrentNodeInfo();
		}
		
		// add incomming invalid tokens into cache
		security.restoreInvalidSessionTokens(nodeInfo.getInvalidSessionTokens());
		// trust the hash of the incoming node
		security.addTrustedNodeHash(nodeInfo.getNodeId(), nodeInfo.getHash());
		
		if (!this.nodeId.equals(nodeInfo.getNodeId())) {
			
			// History is recorded before the check, so it grows even while this node is being
			// checked or is still invalid.
			updateHeartBeatHistory(nodeInfo);
			
			NodeInfo originalNodeInfo = nodesInfo.get(nodeInfo.getNodeId());
			
			// new node detected
			if (originalNodeInfo == null) {
				nodeStatusLogger.info("Detected new node:       " + nodeInfo);
			} else {
				if (!nodeInfo.isAsyncMessagingReady() || !nodeInfo.isSyncMessagingReady()) {
					nodeStatusLogger.info("Detected not-ready node: " + nodeInfo
							+ " desc: " + nodeInfo.getMessages() + " feedback: " + nodeInfo.getFeedBack());
				} else if (nodeInfo.isInvalidNode()) {
					nodeStatusLogger.info("Detected invalid node:   " + nodeInfo
							+ " desc: " + nodeInfo.getMessages() + " feedback: " + nodeInfo.getFeedBack());
				} else {
					if (nodeStatusLogger.isDebugEnabled()) {
						nodeStatusLogger.debug("Incomming nodeInfo:     " + nodeInfo);
					}
				}
			}

			// A new node, or one stored as invalid, gets the full license check. A known valid
			// node goes through briefCheck, which returns it unchanged, and is stored as received.
			if (originalNodeInfo == null || originalNodeInfo.isInvalidNode()) {
				if (originalNodeInfo == null) {
					// A failed, not-checked placeholder copy is stored first, so the node shows as
					// invalid until its check finishes, even when the check is skipped below.
					NodeInfo nodeToCheck = nodeInfo.createCopy();
					nodeToCheck.setCheckFailed(true);
					nodeToCheck.addMessage(Message.createKeyMsg(MessageType.warn, MSG_INVALID_NODE_NOT_CHECKED_YET));
					storeNodeInfo(nodeToCheck.getNodeId(), nodeToCheck);
				}
				// A node already being checked by another thread is skipped. Its heartbeat still
				// went into the history above.
				synchronized (nodesBeingChecked) {
					if (nodesBeingChecked.contains(nodeInfo.getNodeId())) {
						nodeStatusLogger.debug("node already in checking process");
						return;
					}
				}
				try {
					nodesBeingChecked.add(nodeInfo.getNodeId());
					if (originalNodeInfo == null) {
						clusterEventCreator.startEventHeartBeat();
					}
					// Without sync messaging the check is deferred, and the placeholder stored
					// above stays in the map.
					if (nodeInfo.isSyncMessagingReady()) {
						if (nodeStatusLogger.isDebugEnabled()) {
							nodeStatusLogger.debug("checking node " + nodeInfo);
						}
						nodeInfo = checkNodeLicenses(nodeInfo);
						storeNodeInfo(nodeInfo.getNodeId(), nodeInfo);
					} else {
						if (nodeStatusLogger.isDebugEnabled()) {
							nodeStatusLogger.debug("Node isn't ready yet, accepting it and holding over the check; " + nodeInfo);
						}
					}
				} finally {
					// Releases the id even when the check throws, so the next heartbeat can check
					// the node again.
					nodesBeingChecked.remove(nodeInfo.getNodeId());
				}
			} else {
				NodeInfo nodeToStore = briefCheck(nodeInfo);
				storeNodeInfo(nodeToStore.getNodeId(), nodeToStore);
			}
		}
	}
	
	/**
	 * The map key is the NodeInfo's own node id; the nodeInfoId argument is only used to find the
	 * previous entry. Occasional info from that entry is carried over when the new one has none.
	 */
	private void storeNodeInfo(String nodeInfoId, NodeInfo nodeInfo) {
		// In case the occasional info was loaded in the previous version of NodeInfo, keep that info until it is updated
		NodeInfo previousNodeInfo = nodesInfo.get(nodeInfoId);
		if (previousNodeInfo != null) {
			if (previousNodeInfo.getOccasionalInfo() != null && nodeInfo.getOccasionalInfo() == null) {
				nodeInfo.setOccasionalInfo(previousNodeInfo.getOccasionalInfo());
			}
		}
		nodesInfo.put(nodeInfo.getNodeId(), nodeInfo);
		
		String nodeId = null; // null nodeId is used unless the cluster switch is enabled; then the cluster node Id is passed
		if (Boolean.TRUE.equals(isClusterSwitchEnabled())) {
			nodeId = nodeInfo.getNodeId();
		}
		// remove obsolete dismissed messages
		dismissedMessagesManager.removeObsoleteDismissedMessages(nodeId, MONITORING_MODULE_ID, nodeInfo.getMessages());
	}
	
	/**
	 * Creates each run's buffers on first use. The heartbeat window length comes straight from the
	 * history property, and the stats window from the hours property converted to milliseconds.
	 * Any failure, even an Error, is logged and does not reach processNodeInfo.
	 */
	protected void updateHeartBeatHistory(NodeInfo info) {
		try {
			TimeWindowBuffer<NodeInfo> history;
			history = heartBeatHistories.get(info.getNodeRunId());
			if (history == null) {
				history = new TimeWindowBuffer<NodeInfo>(configuration.getLongProperty("cluster.node.sendinfo.history.interval"));
				heartBeatHistories.put(info.getNodeRunId(), history);
			}
			
			TimeWindowBuffer<NodeStats> statsHistory;
			statsHistory = statsHistories.get(info.getNodeRunId());
			if (statsHistory == null) {
				long statsHours = configuration.getLongProperty(SEND_INFO_STATS_INTERVAL_PROPERTY);
				statsHistory = new TimeWindowBuffer<NodeStats>(TimeUnit.HOURS.toMillis(statsHours));
				statsHistories.put(info.getNodeRunId(), statsHistory);
			}
			// The receive time is stamped with this node's clock. checkObsoleteNodesInfo compares
			// it, so the sender's clock does not affect obsolescence.
			info.setDestinationNodeCurrentTime(System.currentTimeMillis());
			history.add(info);
			
			//Adding new stats
			int heapMbUsed = (int)(info.getHeapMemUsed() / 1024 / 1024);
			int workerHeapMbUsed = (int)(info.getWorkersHeapMemUsed() / 1024 / 1024);
			int workerJvmLoad = info.getWorkersJvmLoad();
			NodeStats nodeStats = new NodeStats(info.getSourceNodeCurrentTime(), info.getSystemUsage(), 
					(short) info.getNumOfRunningJobs(), (short) info.getNumOfEnqueuedJobs(), heapMbUsed, workerHeapMbUsed, workerJvmLoad);
			statsHistory.add(nodeStats);
			
		} catch (Throwable e) {
			nodeStatusLogger.error("Could not update heartbeat history", e);
		}
	}

	/**
	 * Returns the same object untouched and only writes a trace line.
	 */
	private NodeInfo briefCheck(NodeInfo nodeInfo) {
		if (nodeStatusLogger.isTraceEnabled()) {
			nodeStatusLogger.trace("Incomming NodeInfo " + nodeInfo.getNodeId() + " brief check OK");
		}
		return nodeInfo;
	}
	
	/**
	 * Runs its checks in order and stops at the first failure, which marks the info failed and
	 * adds one message: local license missing, local license expired or incompatible, node count
	 * over the license, CPU total over the license, then differing CPU or node limits between the
	 * two licenses. The two over-limit failures also suggest suspension.
	 */
	private NodeInfo checkNodeLicenses(NodeInfo info) {
		// A peer without a loaded license is returned unchanged, without being marked failed.
		if (!info.isLicenseLoaded()) {
			nodeStatusLogger.info("Cluster node; " + info.getNodeId() + " still doesn't have a license loaded.");
			return info;
		}
		licenseManager.tryToLoadLicense();
		if (!licenseManager.isLicenseLoaded()) {
			info.setCheckFailed(true);
			Message msg = Message.createTextMsg(MessageType.error, Msg.getMsg(MSG_INVALID_NODE_CANT_COMPARE_LICENSES_NOT_LOADED_YET, getNodeId()));
			info.addMessage(msg);
			logThrottled("Cannot register cluster node:\"" + info.getNodeId() + "\"." + msg);
			return info;
		}
		
		if (licenseManager.isExpired() || !licenseManager.isVersionCompatible()) {
			info.setCheckFailed(true);
			Message msg = Message.createTextMsg(MessageType.error, Msg.getMsg(MSG_INVALID_NODE_LICENSES_IS_NOT_VALID, getNodeId()));
			info.addMessage(msg);
			logThrottled("Cannot register cluster node:\"" + info.getNodeId() + "\"." + msg);
			return info;
		}
		
		if (isClusterEnabled()) {
			nodeStatusLogger.debug("Checking max cluster nodes - node " + info.getNodeId());
			
			int maxClusterNodes = licenseManager.getMaxClusterNodes();
			// Counts every other non-suspended node already known, this node's own entry included,
			// then adds the checked node. With a maximum of 2 and entries {self, B}, checking C
			// gives 2 + 1 = 3 > 2, so C fails.
			int clusterNodes = 0;
			for (NodeInfo inf : nodesInfo.values()) {
				if (!inf.getNodeId().equals(info.getNodeId()) && !inf.isSuspendedNode()) {
					clusterNodes += 1;
				}
			}
			if (clusterNodes + 1 > maxClusterNodes) {
				info.setCheckFailed(true);
				info.setSuspendSuggested(true);
				Message msg = Message.createTextMsg(MessageType.error, Msg.getMsg(MSG_INVALID_NODE_TOO_MANY_NODES, getNodeId(), maxClusterNodes, info.getNodeId()));
				info.addMessage(msg);
				logThrottled("Cannot register cluster node:\"" + info.getNodeId() + "\"." + msg);
				return info;
			}
		}
		
		int maxCpus = licenseManager.getMaxCpus();
		// With a maximum of 16, other nodes of 8 and 4 CPUs, and an incoming node of 8, the total
		// is 12 + 8 = 20 > 16, so the node fails and suspension is suggested.
		int availableCpus = 0;
		
		for (NodeInfo inf : nodesInfo.values()) {
			if (!inf.getNodeId().equals(info.getNodeId()) && !inf.isSuspendedNode()) {
	    		availableCpus += inf.getCpusAvailable();
			}
		}
		
		if (availableCpus + info.getCpusAvailable() > maxCpus) {
			info.setCheckFailed(true);
			info.setSuspendSuggested(true);
			Message msg = Message.createTextMsg(MessageType.error, Msg.getMsg(MSG_INVALID_NODE_TOO_MANY_CPUS, getNodeId(), maxCpus));
			logThrottled("Cannot register cluster node; " + msg);
			info.addMessage(msg);
			return info;
		}
		
		// Max CPUs
		if (licenseManager.getMaxCpus() != info.getLicenseProcessorsNumber()) {
			info.setCheckFailed(true);
			Message msg = Message.createTextMsg(MessageType.error, Msg.getMsg(MSG_INVALID_NODE_DIFFERENT_LICENSE_CPUS, getNodeId(), maxCpus, info.getNodeId(), info.getLicenseProcessorsNumber()));
			info.addMessage(msg);
			logThrottled("Cannot register cluster node:\"" + info.getNodeId() + "\"." + msg);
			return info;
		}
		
		// Max nodes
		if (licenseManager.getMaxClusterNodes() != info.getLicenseMaxClusterNodes()) {
			info.setCheckFailed(true);
			Message msg = Message.createTextMsg(MessageType.error, Msg.getMsg(MSG_INVALID_NODE_DIFFERENT_LICENSE_NODES, getNodeId(), licenseManager.getMaxClusterNodes(), info.getNodeId(), info.getLicenseMaxClusterNodes()));
			info.addMessage(msg);
			logThrottled("Cannot register cluster node:\"" + info.getNodeId() + "\"." + msg);
			return info;
		}
		
		if (!info.isInvalidNode()) {
			nodeStatusLogger.debug("Check passed OK - node " + info.getNodeId());
		} else {
			if (info.isCheckFailed()) {
				nodeStatusLogger.debug("node " + info.getNodeId() + " check failed");
			}
			if (!info.isAsyncMessagingReady()) {
				nodeStatusLogger.debug("node " + info.getNodeId() + " async messaging not ready");
			}
			if (!info.isSyncMessagingReady()) {
				nodeStatusLogger.debug("node " + info.getNodeId() + " sync messaging not ready");
			}
		}
		return info;
	}
	
	// the same message is logged on info level at most once per minute, otherwise on trace level
	private void logThrottled(String msg) {
		// Throttles by full text, so messages that differ only in a node id are throttled
		// separately. A message logged at 0 ms and repeated at 30,000 ms goes to trace; repeated
		// at 61,000 ms it goes to info again.
		Long lastLog = lastErrorLogTimes.get(msg);
		if (lastLog == null || (System.currentTimeMillis() - lastLog) > 60000L) {
			lastErrorLogTimes.put(msg, System.currentTimeMillis());
			nodeStatusLogger.info(msg);
		} else {
			nodeStatusLogger.trace(msg);
		}
	}
	
	public void setNodeStatusManager(NodeStatusManager hearBeatInfoManager) {
		this.nodeStatusManager = hearBeatInfoManager;
	}

	@Resource
	public void setLi(ServerLicenseManager li) {
		this.licenseManager = li;
	}
	
	/**
	 * Also registers this gatherer with the registry, so the two hold references to each other.
	 */
	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
		localExecutionManager.setClusterInfoGatherer(this);
	}
	
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}
	
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	
	public String getNodeId() {
		return this.nodeId;
	}
	
	public String getClusterGroupName() {
		return clusterGroupName;
	}

	public void setClusterGroupName(String clusterGroupName) {
		this.clusterGroupName = clusterGroupName;
	}

	public synchronized void setTemporalRunIdGenerator(TemporalRunIdGenerator temporalRunIdGenerator) {
		this.temporalRunIdGenerator = temporalRunIdGenerator;
	}

	public void setAsyncMessaging(IAsyncMessaging jMSPublisher) {
		this.asyncMessaging = jMSPublisher;
	}
	
	@Resource
	public synchronized void setClassLoadersContainer(ClassLoadersContainer classLoadersContainer) {
		this.classLoadersContainer = classLoadersContainer;
	}

	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.serverEventNotificator = serverEventNotificator;
	}
	
	@Resource
	public synchronized void setSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = (synchronizer);
	}

	public synchronized void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}

	public void setClusterConnector(ClusterConnector clusterConnector) {
		this.clusterConnector = clusterConnector;
	}

	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
	
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}
	
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification="It is called only once during initialization")
	@Resource
	public void setSystemInformationManager(SystemInformationManager systemInformationManager) {
		this.systemInformationManager = systemInformationManager;
	}
	
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
	
	@Resource
	public void setHttpServerManager(HttpServerManager httpServerManager) {
		this.httpServerManager = httpServerManager;
	}
	
	public void setSecureParametersEcryptor(SecureParamEncryptorManager secureParametersEncryptor) {
		this.secureParametersEncryptor = secureParametersEncryptor;
	}
	
	/**
	 * A null id or an unknown node throws NodeUnavailableException. Otherwise it returns
	 * createCopy() of the stored entry rather than the entry itself.
	 */
	public NodeInfo getNodeInfo(String nodeId) {
		if (nodeId == null)
			throw new NodeUnavailableException("Cluster node not specified", nodeId);

		NodeInfo nodeInfo = nodesInfo.get(nodeId);
				
		if (nodeInfo == null) {
			throw new NodeUnavailableException("Cluster node \"" + nodeId + "\" unavailable", nodeId);
		}
		
		return nodeInfo.createCopy();
	}
	
	/**
	 * Builds a snapshot only when none exists yet. After that it returns the last one built, which
	 * grows stale unless getCurrentNodeInfo keeps being called.
	 */
	public NodeInfo getNodeInfo() {
		if (currentNodeInfoCache == null) {
			currentNodeInfoCache = getCurrentNodeInfo();
		}
		return currentNodeInfoCache;
	}

	/**
	 * Merges every node's running-job map into one map in iteration order. A run id present on two
	 * nodes keeps the value from the node iterated last.
	 */
	public Map<Long,JobInfo> getRunningJobsInfo() {
		Map<Long,JobInfo> runningJobs = new LinkedHashMap<>();
		synchronized (nodesInfo) {
			for (NodeInfo nodeInfo : nodesInfo.values()) {
				if (nodeInfo.getRunningJobsMap() != null) {
					runningJobs.putAll(nodeInfo.getRunningJobsMap());
				}
			}
		}
		return runningJobs;
	}
	
	public JobInfo getRunningJobInfo(long runId) {
		return getRunningJobsInfo().get(runId);
	}

	/**
	 * Marks every other node that is still valid and whose last heartbeat arrived more than the
	 * remove interval ago as obsolete and failed, with an error message. Nothing is removed here.
	 * With an interval of 60,000 ms and now at 1,000,000, a last receipt at 930,000 is below
	 * 940,000, so that node is marked. If any node changed, the current node is checked again.
	 */
	public void checkObsoleteNodesInfo() {
		boolean invalidNodesChanged = false;
		
		Set<NodeInfo> nodesInfoList;
		// The HashSet copies only references, so the setters below change the NodeInfo objects
		// stored in nodesInfo.
		nodesInfoList = new HashSet<NodeInfo>(nodesInfo.values());
		long obsoleteInterval = configuration.getLongProperty(REMOVE_INTERVAL_PROPERTY);
		long checkInterval = System.currentTimeMillis() - obsoleteInterval;
		
		for (NodeInfo nodeInfo : nodesInfoList) {
			if (nodeId.equals(nodeInfo.getNodeId())) {
				continue;
			}
			if (nodeInfo.isInvalidNode()) {
				continue;
			}
			if (nodeInfo.getDestinationNodeCurrentTime() < checkInterval) {
				invalidNodesChanged = true;
				nodeInfo.setObsolete(true);
				nodeInfo.setCheckFailed(true);
				nodeInfo.addMessage(Message.createTextMsg(MessageType.error, 
						Msg.getMsg(MSG_INVALID_NODE_OBSOLETE_HEARTBEAT, new Date(nodeInfo.getDestinationNodeCurrentTime()), nodeInfo.getNodeId(), getNodeId())
						));
			}
		}
		
		if (invalidNodesChanged) {
			nodeStatusManager.checkCurrentNode();
		}
	}
	 	
	/**
	 * Returns TRUE or FALSE for an explicit setting and null for anything else. storeNodeInfo
	 * treats null like false.
	 */
	public Boolean isClusterSwitchEnabled() {
		String switchState =  configuration.getProperty(CLUSTER_ENABLED_PROPERTY);
		if ("false".equals(switchState)) {
			return false;
		}
		if ("true".equals(switchState)) {
			return true;
		}
		return null;
	}
	
	/**
	 * Reads the property the same way as isClusterSwitchEnabled, but an undecided setting defers
	 * to the license.
	 */
	public boolean isClusterEnabled() {
		String switchState =  configuration.getProperty(CLUSTER_ENABLED_PROPERTY);
		if ("false".equals(switchState)) {
			return false;
		}
		if ("true".equals(switchState)) {
			return true;
		}
		// in auto mode the license decides
		return licenseManager.isClustering();
	}
	
	/**
	 * More than one node needs both the clustering feature and a node limit above 1.
	 */
	public boolean isClusterMultipleNodeAllowed() {
		return this.licenseManager.isClustering() 
				&& licenseManager.getMaxClusterNodes() > 1;
	}
	
	public boolean isPartitioningEnabled() {
		if (!licenseManager.isPartitioning()) {
			return false;
		}
		return true;
	}
	
	// method calls on async message arrived
	public void processIncommingAsyncMessage(Serializable itemObject) {
		if (itemObject instanceof NodeInfo) {
			processMessage((NodeInfo) itemObject);
		} else if (itemObject instanceof ResetCacheClusterEvent) {
			processMessage((ResetCacheClusterEvent) itemObject);
		} else if (itemObject instanceof GoingDownClusterEvent) {
			processMessage((GoingDownClusterEvent) itemObject);
		} else if (itemObject instanceof StartedUpClusterEvent) {
			processMessage((StartedUpClusterEvent) itemObject);
		} else if (itemObject instanceof SuspendClusterEvent) {
			processMessage((SuspendClusterEvent) itemObject);
		} else if (itemObject instanceof SuspendNotifyClusterEvent) {
			processMessage((SuspendNotifyClusterEvent) itemObject);
		} else if (itemObject instanceof JobClusterEvent) {
			processMessage((JobClusterEvent) itemObject);
		} else if (itemObject instanceof ReloadLicenseClusterEvent) {
			processMessage((ReloadLicenseClusterEvent) itemObject);
		} else if (itemObject instanceof LockClusterEvent) {
			processMessage((LockClusterEvent) itemObject);
		} else if (itemObject instanceof ReloadSecureParamPasswdClusterEvent) {
			processMessage((ReloadSecureParamPasswdClusterEvent) itemObject);
		} else if (itemObject instanceof UserChangedClusterEvent) {
			processMessage((UserChangedClusterEvent) itemObject);
		} else if (itemObject instanceof UserGroupChangedClusterEvent) {
			processMessage((UserGroupChangedClusterEvent) itemObject);
		} else if (itemObject instanceof UserLockoutClusterEvent) {
			processMessage((UserLockoutClusterEvent) itemObject);
		} else if (itemObject instanceof UserLoginClusterEvent) {
			processMessage((UserLoginClusterEvent) itemObject);
		} else if (itemObject instanceof TriggerHealthClusterEvent) {
			processMessage((TriggerHealthClusterEvent) itemObject);
		} else if (itemObject instanceof TriggerClusterEvent) {
			processMessage((TriggerClusterEvent) itemObject);
		} else if (itemObject instanceof RunClusterEvent) {
			processMessage((RunClusterEvent) itemObject);
		} else if (itemObject instanceof JobFilterClusterEvent) {
			processMessage((JobFilterClusterEvent) itemObject);
		} else if (itemObject instanceof OAuth2ClusterEvent) {
			processMessage((OAuth2ClusterEvent) itemObject);
		} else if (itemObject instanceof GenericClusterEvent) {
			processMessage((GenericClusterEvent) itemObject);
		} else if (itemObject instanceof DataSetClusterEvent) {
			processMessage((DataSetClusterEvent) itemObject);
		} else if ("EMPTY_MSG".equals(itemObject)){
			// empty message is ignored
		} else {
			nodeStatusLogger.error("Unknown cluster jgroups message: {}", itemObject);
		}
	}

	/**
	 * Wraps an incoming NodeInfo as a heartbeat event and publishes it to local listeners, which
	 * is how it reaches notifyListener and processNodeInfo.
	 */
	public void processMessage(NodeInfo nodeInfo) {
		HeartBeatClusterEvent heartBeatClusterEvent = new HeartBeatClusterEvent(nodeInfo);
		serverEventNotificator.notifyListeners(heartBeatClusterEvent);
	}

	/**
	 * Drops events whose source is this node; otherwise the event is published to local listeners.
	 * The same filter applies to the cache, job, secure-parameter, user, trigger and generic
	 * events below.
	 */
	public void processMessage(ReloadLicenseClusterEvent reloadLicenseClusterEvent) {
		if (!getNodeId().equals(reloadLicenseClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(reloadLicenseClusterEvent);
		}
	}

	public void processMessage(ResetCacheClusterEvent resetCacheClusterEvent) {
		if (!getNodeId().equals(resetCacheClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(resetCacheClusterEvent);
		}
	}

	public void processMessage(JobClusterEvent jobClusterEvent) {
		if (!getNodeId().equals(jobClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(jobClusterEvent);
		}
	}

	/**
	 * Going-down, started-up, suspend, lock, OAuth2 and data-set events are published even when
	 * this node sent them.
	 */
	public void processMessage(GoingDownClusterEvent reloadLicenseClusterEvent) {
		serverEventNotificator.notifyListeners(reloadLicenseClusterEvent);
	}

	public void processMessage(StartedUpClusterEvent reloadLicenseClusterEvent) {
		serverEventNotificator.notifyListeners(reloadLicenseClusterEvent);
	}

	public void processMessage(SuspendClusterEvent suspendClusterEvent) {
		serverEventNotificator.notifyListeners(suspendClusterEvent);
	}

	public void processMessage(SuspendNotifyClusterEvent suspendNotifyClusterEvent) {
		serverEventNotificator.notifyListeners(suspendNotifyClusterEvent);
	}

	public void processMessage(LockClusterEvent lockClusterEvent) {
		serverEventNotificator.notifyListeners(lockClusterEvent);
	}
	
	public void processMessage(ReloadSecureParamPasswdClusterEvent reloadSecureParamPasswdClusterEvent) {
		if (!getNodeId().equals(reloadSecureParamPasswdClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(reloadSecureParamPasswdClusterEvent);
		}
	}
	
	public void processMessage(UserChangedClusterEvent userChangedClusterEvent) {
		if (!getNodeId().equals(userChangedClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(userChangedClusterEvent);
		}
	}
	
	public void processMessage(UserGroupChangedClusterEvent userGroupChangedClusterEvent) {
		if (!getNodeId().equals(userGroupChangedClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(userGroupChangedClusterEvent);
		}
	}
	
	public void processMessage(UserLoginClusterEvent userLoginClusterEvent) {
    	if(!getNodeId().equals(userLoginClusterEvent.getSourceName())) {
    		serverEventNotificator.notifyListeners(userLoginClusterEvent);
    	}
    }

	public void processMessage(UserLockoutClusterEvent userLockoutClusterEvent) {
		if(!getNodeId().equals(userLockoutClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(userLockoutClusterEvent);
		}
	}
	
	public void processMessage(TriggerHealthClusterEvent triggerHealthClusterEvent) {
		if (!this.getNodeId().equals(triggerHealthClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(triggerHealthClusterEvent);
        }
	}
	
	public void processMessage(TriggerClusterEvent triggerClusterEvent) {
		if (!this.getNodeId().equals(triggerClusterEvent.getSourceName())) {
			serverEventNotificator.notifyListeners(triggerClusterEvent);
        }
	}
	
	/**
	 * Run and job-filter events are filtered by target, not by source: they pass only when
	 * getJobId() equals this node's id.
	 */
	public void processMessage(RunClusterEvent runClusterEvent) {
		if (this.getNodeId().equals(runClusterEvent.getJobId())) {
			serverEventNotificator.notifyListeners(runClusterEvent);
        }
	}
	
	public void processMessage(JobFilterClusterEvent jobFilterClusterEvent) {
		if (this.getNodeId().equals(jobFilterClusterEvent.getJobId())) {
			serverEventNotificator.notifyListeners(jobFilterClusterEvent);
        }
	}
	
	public void processMessage(OAuth2ClusterEvent event) {
		serverEventNotificator.notifyListeners(event);
	}
	
	public void processMessage(GenericClusterEvent event) {
		if (!this.getNodeId().equals(event.getSourceName())) {
			serverEventNotificator.notifyListeners(event);
		}
	}
	
	public void processMessage(DataSetClusterEvent runClusterEvent) {
		serverEventNotificator.notifyListeners(runClusterEvent);
	}
	
	/**
	 * Removes an unavailable node from the collection of nodes and closes its connection.
	 * @param nodeId
	 */

	public void removeUnavailableNode(String nodeId) {
		// The connection is removed even when the node was not in the map, and both steps run
		// under the map's lock.
		synchronized (nodesInfo) {
			NodeInfo removed = nodesInfo.remove(nodeId);
			if (removed != null) {
				nodeStatusLogger.info("Node " + removed.getNodeId() + " removed from the cluster!");
			}
			
			clusterConnector.removeUnavailableNodeConnection(nodeId);
		}
	}

	public void setAsyncMessagingReady() {
		this.asyncMessagingReady = true;
	}

	public boolean isAsyncMessagingReady() {
		return asyncMessagingReady;
	}

	public void setSyncMessagingReady() {
		this.syncMessagingReady = true;
	}

	public boolean isSyncMessagingReady() {
		return syncMessagingReady;
	}

	public String getNodeHttpUrl() {
		return nodeHttpUrl;
	}

	public void setNodeHttpUrl(String nodeHttpUrl) {
		this.nodeHttpUrl = nodeHttpUrl;
	}

	public String getNodeAsyncUrl() {
		return asyncMessaging.getCurrentAddress();
	}
	
	/**
	 * Looks in three places in turn: this node's own URL, the live map, then the last
	 * accessible-node list. The list is built on first use by a full getAllAccessibleNodesInfo
	 * call, with database queries and HTTP requests. Returns null if all three miss.
	 */
	public String getNodeHttpUrl(String nodeId) {
		if (getNodeId().equals(nodeId)) {
			return getNodeHttpUrl();
		}
		
		NodeInfo nodeInfo = nodesInfo.get(nodeId);
		if (nodeInfo != null) {
			return nodeInfo.getHttpUrl();
		}
		
		List<NodeInfoHolder> nodeInfos = getAccessibleNodeHolders();
		for (NodeInfoHolder nodeHolder : nodeInfos) {
			if (nodeId.equals(nodeHolder.getNodeId())) {
				return nodeHolder.getHttpUrl();
			}
		}
		return null;
	}
	
	public List<NodeInfoHolder> getAllAccessibleNodesInfo() {
		return getAllAccessibleNodesInfo(true);
	}
	
	/**
	 * Builds one holder per node run. It starts from database runs with their last statuses,
	 * attaches the NodeInfos from the map by run id, then adds heartbeat history, lazy stats,
	 * duplicate-id errors and, for this node, a fresh license-checked snapshot. Other nodes' sync
	 * info is fetched or reused afterwards. The result is also kept as lastAccessibleNodesInfo.
	 */
	public List<NodeInfoHolder> getAllAccessibleNodesInfo(boolean updateSyncOnDemand) {
		if (nodeStatusLogger.isTraceEnabled()) {
			nodeStatusLogger.trace("GetAllAccessibleNodesInfo - start");
		} 
		List<NodeInfoHolder> nodeInfoHolders = new ArrayList<NodeInfoHolder>();
		
		// The map is copied up front, so heartbeats arriving during the build do not change which
		// nodes are included.
		Map<String, NodeInfo> nodesInfoToCheck = new HashMap<String, NodeInfo>(this.nodesInfo);
		
		// load from db
		Map<Long, NodeRun> dbNodesToCheck = getDbNodeRunsMap();
		
		// load related statuses (from db)
		long fetchTimestamp = System.currentTimeMillis();
		List<Long> nodeStatusesToLookup = new ArrayList<Long>();
		// A run without a last status id is logged, and its holder gets no status.
		for (NodeRun nodePersistent : dbNodesToCheck.values()) {
			if (nodePersistent.getLastNodeStatusId() == null) {
				nodeStatusLogger.warn("Unknown last NodeStatus for " + nodePersistent);
				continue;
			}
			nodeStatusesToLookup.add(nodePersistent.getLastNodeStatusId());
		}
		
		Map<Long, NodeStatus> dbNodeStatusList = getDbNodeStatusesMap(nodeStatusesToLookup);

		Map<Long, NodeInfoHolder> idToInfoMap = new HashMap<Long, NodeInfoHolder>();
		
		for (NodeRun nodePersistent : dbNodesToCheck.values()) {
			// forging DTO object from db persistent records
			NodeInfoHolder holder = new NodeInfoHolder();
			
			// The status map is keyed by node run id, so each run's status is looked up by the
			// run's own id.
			holder.setNodeStatus(dbNodeStatusList.get(nodePersistent.getId()));
			holder.setNodeRun(nodePersistent);
			holder.setNodeRunFetchTime(fetchTimestamp);
			
			idToInfoMap.put(nodePersistent.getId(), holder);
		}
		
		// attaching the async NodeInfos to the holders
		for (NodeInfo nodeTOCheck : nodesInfoToCheck.values()) {
			// A node from the map with no matching database run, such as one filtered out by
			// getDbNodeRunsMap, still gets a holder keyed by its own run id.
			NodeInfoHolder holder = idToInfoMap.get(nodeTOCheck.getNodeRunId());
			if (holder == null) {
				nodeStatusLogger.warn("nodeInfoHolder not found! " + nodeTOCheck);
				holder = new NodeInfoHolder();
				idToInfoMap.put(nodeTOCheck.getNodeRunId(), holder);
			}
			holder.setAsyncInfo(nodeTOCheck);
		}
		
		
		for (NodeInfoHolder holder : idToInfoMap.values()) {
			Long nodeRunId = holder.getNodeRunId();
			
			TimeWindowBuffer<NodeInfo> heartBeatHistory;
			TimeWindowBuffer<NodeStats> statsHistory;
			
			heartBeatHistory = nodeRunId != null ? heartBeatHistories.get(nodeRunId) : null;
			statsHistory = nodeRunId != null ? statsHistories.get(nodeRunId) : null;
			
			//set heartbeat history to holder
			if(heartBeatHistory == null) {
				holder.setHeartBeatHistory(Collections.<NodeInfo>emptyList());
			} else {
				holder.setHeartBeatHistory(heartBeatHistory.snapshot());
			}
			
			//set stats history to holder, lazily
			if (statsHistory == null) {
				holder.setStats(Collections.<NodeStats>emptyList());
			} else {
				// Stats are handed over as a supplier, so a snapshot of the buffer is taken only
				// when the holder asks for it.
				holder.setStatsSupplier(() -> statsHistory.snapshot());
			}
			
			// Compares every pair of holders with run ids. Two different runs with the same node
			// id both get a duplicate error, on the async info if there is one, else on the sync
			// info. For example, runs 7 and 9 both named node1 mark each other.
			for (NodeInfoHolder outerArgH : idToInfoMap.values()) {
				if (outerArgH.getNodeRunId() == null) {
					continue;
				}
				if (holder.getNodeRunId() == null) {
					continue;
				}
				if (outerArgH.getNodeRunId().longValue() == holder.getNodeRunId().longValue()) {
					continue;
				}
				if (outerArgH.getNodeId().equals(holder.getNodeId())) {
					Message nodeDuplicityErr = Message.createTextMsg(MessageType.error,
							Msg.getMsg("MSG_INVALID_NODE_DUPLICIT_NODEID", holder.getNodeId(), outerArgH.getNodeRunId()));
					if (holder.getAsyncInfo() != null) {
						holder.getAsyncInfo().addMessage(nodeDuplicityErr);
					} else if (holder.isSyncAvailable()) {
						holder.getSyncInfo().addMessage(nodeDuplicityErr);
					}
				}
			}
			if ((getNodeRun() != null)) {
				// This node's holder gets a copy of the cached snapshot from getNodeInfo(),
				// checked against the local license, instead of an HTTP request.
				if (nodeRunId != null && getNodeRun().getId() == nodeRunId) {
					// current NodeRun - get fresh sync info from node info
					NodeInfo syncInfo = getNodeInfo().createCopy();
					syncInfo = checkNodeLicenses(syncInfo);
					holder.setSyncInfo(syncInfo);
				}
			}
			
			nodeInfoHolders.add(holder);
		}
		// Runs after the holders are added to the list. They are the same objects, so sync info
		// filled in now still shows in the returned list.
		fetchNodeSyncInfo(idToInfoMap, updateSyncOnDemand);
		if (nodeStatusLogger.isDebugEnabled()) {
			nodeStatusLogger.debug("GetAllAccessibleNodesInfo: " + nodeInfoHolders);
		} 
		this.lastAccessibleNodesInfo = new ArrayList<NodeInfoHolder>(nodeInfoHolders);
		return nodeInfoHolders;
	}
	
	/**
	 * Selects every holder except this node's own. With updateSyncOnDemand they are queried over
	 * HTTP now; otherwise they reuse sync infos from the previous list, matched by node id.
	 */
	private void fetchNodeSyncInfo(Map<Long, NodeInfoHolder> idToInfoMap, boolean updateSyncOnDemand) {
		final List<NodeInfoHolder> toFetch = new ArrayList<NodeInfoHolder>();
		for (NodeInfoHolder holder : idToInfoMap.values()) {
			Long nodeRunId = holder.getNodeRunId();
			if (getNodeRun() != null && nodeRunId != null) {
				if (getNodeRun().getId() == nodeRunId) {
					// skip the current one
					continue;
				}
			}
			toFetch.add(holder);
		}
		if (toFetch.isEmpty()) {
			return;
		}
		
		if (updateSyncOnDemand) {
			fetchSyncInfos(toFetch);
		} else {
			applyPreviousSyncInfos(toFetch); // reuse the previous sync infos instead
		}
	}
	
	/**
	 * Fetch sync info from other nodes right now (send a request to each node).
	 * @param toFetch
	 */
	private void fetchSyncInfos(final List<NodeInfoHolder> toFetch) {
		// Wraps one request per holder in a NodeApiCall and runs them all through the parallel
		// invoker. Each non-null result whose run id matches its holder is license-checked and
		// copied into that holder. Request failures become error messages in the call's response
		// instead of exceptions.
		Map<NodeInfoHolder, NodeApiCall<NodeInfo>> calls = new HashMap<NodeInfoHolder, NodeApiCall<NodeInfo>>(toFetch.size());
		for (final NodeInfoHolder holder : toFetch) {
			NodeApiCall<NodeInfo> call = new NodeApiCall<NodeInfo>() {

				@Override
				public Response<NodeInfo> execute(ClusterProxy proxy) {
					Response<NodeInfo> response = new Response<NodeInfo>();
					
					TimeoutSettings timeoutSettings = new TimeoutSettings();
					timeoutSettings.setConnectTimeout(configuration.getIntProperty(CONNECT_TIMEOUT_PROPERTY));
			    	timeoutSettings.setReadTimeout(configuration.getIntProperty(READ_TIMEOUT_PROPERTY));
			    	
					// The timeouts are set for the current thread and cleared in finally, so they
					// do not carry over to later requests on the same thread.
					AuthenticatedRequestExecutor.setThreadTimeouts(timeoutSettings);
					try {
						if (nodeStatusLogger.isTraceEnabled()) {
							nodeStatusLogger.trace("Sending sync request to the node " + holder.getNodeId());
						}
						
						// A holder without a URL makes the URL constructor throw. That lands in
						// the outer catch and is reported as an error message.
						URL url = new URL(holder.getHttpUrl());
						
						try {
							response.setBean(clusterProxy.getClusterNodeInfo(url));
						} catch (Exception e) {
							//if request takes too long, try it again
							if (ExceptionUtils.isCausedBy(e, SocketTimeoutException.class)) {
								if (nodeStatusLogger.isDebugEnabled()) {
									nodeStatusLogger.debug("I/O error while request to node " + holder.getNodeId() + ", retrying...");
								}
								response.setBean(clusterProxy.getClusterNodeInfo(url));
							}
						}
						
						if (nodeStatusLogger.isTraceEnabled()) {
							nodeStatusLogger.trace("Received sync response from the node " + holder.getNodeId());
						}
					} catch (Exception e) {
						nodeStatusLogger.warn("GetAllAccessibleNodesInfo - sync request for node " + holder + " failed");
						if (nodeStatusLogger.isDebugEnabled()) {
							nodeStatusLogger.debug(e);
						}
						response.addMessage(Message.createTextMsg(MessageType.error, "Could not retrieve node info from " + holder.getNodeId(), e));
						return response;
					} finally {
						AuthenticatedRequestExecutor.clearThreadTimeouts();
					}
					
					return response;
				}
				
			};
			calls.put(holder, call);
		}
		
		try {
			parallelClusterInvoker.invoke(calls.values());
		} catch (InterruptedException e) {
			throw new CloverServerException(e);
		}
		
		for (Map.Entry<NodeInfoHolder, NodeApiCall<NodeInfo>> en : calls.entrySet()) {
			if (en.getValue().getResponse().getBean() != null) {
				NodeInfoHolder holder = en.getKey();
				NodeInfo nodeInfo = en.getValue().getResponse().getBean();
				
				Long holderNodeRunId = holder.getNodeRunId();
				// A response carrying a different run id than its holder is logged and dropped. If
				// either id is missing, the response is accepted.
				if (holderNodeRunId != null && nodeInfo.getNodeRunId() != null) {
					if (nodeInfo.getNodeRunId().longValue() != holderNodeRunId.longValue()) {
						nodeStatusLogger.error("Unexpected NodeInfo: " + nodeInfo 
								+ " obtained from URL: " + holder.getHttpUrl() 
								+ " expected: " + holder);
						continue;
					}
				}
				nodeInfo = checkNodeLicenses(nodeInfo);
				en.getKey().setSyncInfo(nodeInfo);
			}
		}
	}
	
	/**
	 * Load previous sync infos from the cached last accessible nodes.
	 * @param toFetch
	 */
	private void applyPreviousSyncInfos(final List<NodeInfoHolder> toFetch) {
		if (lastAccessibleNodesInfo == null) { // getAllAccessibleNodesInfo() was not called yet
			return;
		}
		
		// Keyed by node id, so a node restarted under a new run id still receives its previous
		// run's sync info. A null previous value leaves the holder unchanged.
		Map<String, NodeInfo> prevSyncInfos = new HashMap<String, NodeInfo>(lastAccessibleNodesInfo.size());
		for (NodeInfoHolder holder : lastAccessibleNodesInfo) {
			prevSyncInfos.put(holder.getNodeId(), holder.getSyncInfo());
		}
		
		for (NodeInfoHolder holder : toFetch) {
			NodeInfo syncInfo = prevSyncInfos.get(holder.getNodeId());
			if (syncInfo != null) {
				holder.setSyncInfo(syncInfo);
			}
		}
	}
	
	/**
	 * The first call triggers a full build, with database queries and live HTTP requests.
	 */
	private List<NodeInfoHolder> getAccessibleNodeHolders() {
		if (lastAccessibleNodesInfo == null) {
			getAllAccessibleNodesInfo();
		}
		return lastAccessibleNodesInfo;
	}
	
	/**
	 * Returns statuses keyed by node run id, without a paging limit. If two returned statuses
	 * share a run id, the later one wins.
	 */
	public Map<Long, NodeStatus> getDbNodeStatusesMap(List<Long> nodeStatusesToLookup) {
		NodeStatusFilter filter = new NodeStatusFilter();
		filter.setIds(nodeStatusesToLookup);
		NodeStatusOrder order = new NodeStatusOrder(NodeStatusOrder.OrderBy.id, true);
		if (nodeStatusLogger.isTraceEnabled()) {
			nodeStatusLogger.trace("Looking up for nodeStatus IDs: " + nodeStatusesToLookup);
		}
		
		List<NodeStatus> dbClusterNodeStatusList = persistenceService.findNodeStatuses(
				filter, order, 0, Integer.MAX_VALUE, false);
		
		Map<Long, NodeStatus> dbNodeStatusList = new LinkedHashMap<Long, NodeStatus>();
		for (NodeStatus nodeStatus : dbClusterNodeStatusList) {
			dbNodeStatusList.put(nodeStatus.getNodeRunId(), nodeStatus);
		}
		
		if (nodeStatusLogger.isTraceEnabled()) {
			nodeStatusLogger.trace("Found nodeStatuses: " + dbNodeStatusList);
		}
		return dbNodeStatusList;
	}
	
	/**
	 * Loads runs in the listed statuses whose self-check time falls within eight touch intervals,
	 * so a 20,000 ms touch interval keeps runs checked in the last 160,000 ms. This node's own run
	 * is inserted first even if the query misses it. FORCED_STOP and UNKNOWN runs are kept only
	 * when they are this node's.
	 */
	public Map<Long, NodeRun> getDbNodeRunsMap() {
		NodeRunFilter filter = new NodeRunFilter();
		filter.setStatusList(
				Status.READY, 
				Status.FORCED_SUSPEND,
				Status.FORCED_RESUME,
				Status.STARTING,
				Status.SUSPENDED,
				Status.FORCED_STOP,
				Status.UNKNOWN
				);
		long timeoutFromMillis = configuration.getLongProperty("cluster.node.touch.interval");
		timeoutFromMillis = 8 * timeoutFromMillis;
		filter.setSelfCheckTimeFrom(new Date(System.currentTimeMillis() - timeoutFromMillis));
		
		NodeRunOrder order = new NodeRunOrder(NodeRunOrder.OrderBy.id, true);
		List<NodeRun> dbClusterNodesList = persistenceService.findNodeRuns(filter, order, 0, Integer.MAX_VALUE);
		
		if (nodeStatusLogger.isTraceEnabled()) {
			nodeStatusLogger.trace("Found NodeRuns: " + dbClusterNodesList);
		}
		Map<Long, NodeRun> nodesToCheck = new LinkedHashMap<Long, NodeRun>();
		
		NodeRun currentNodeRun = getNodeRun();
		
		if (currentNodeRun != null) {
			nodesToCheck.put(currentNodeRun.getId(), currentNodeRun);
		} else {
			nodeStatusLogger.warn("Current NodeRun not set!");
		}
		
		for (NodeRun nodePersistent : dbClusterNodesList) {
			// the nodes which are FORCED_STOP or UNKNOWN must be added only if they are current
			if (nodePersistent.getStatus().equals(Status.FORCED_STOP) || nodePersistent.getStatus().equals(Status.UNKNOWN)) {
				if (currentNodeRun != null && nodePersistent.getId()==currentNodeRun.getId()) {
					nodesToCheck.put(nodePersistent.getId(), nodePersistent);
				} else {
					nodeStatusLogger.trace("If the status is " + nodePersistent.getStatus() + ", it can be loaded only if it is this node");
				}
			} else {
				// Add nodes with other statuses
				nodesToCheck.put(nodePersistent.getId(), nodePersistent);
			}
		}
		return nodesToCheck;
	}
	
	/**
	 * Builds an empty response and does nothing else.
	 */
	public Response<String> reinitAsyncMessaging() {
		return new Response<String>();
	}

	/**
	 * The node counts as healthy when the database time can be read in either of two tries. Two
	 * failures give false plus one error message.
	 */
	public Response<Boolean> isNodeHealthy() {
		Response<Boolean> result = new Response<Boolean>();
		// first check - DB access
		result.setBean(true);
		try {
			persistenceService.getDateTimeOfPersistenceSystem();
		} catch (Exception e) {
			nodeStatusLogger.trace("First try to get persistence system time failed", e);
			
			try {
				persistenceService.getDateTimeOfPersistenceSystem();
			} catch (Exception e2) {
				nodeStatusLogger.trace("Second try to get persistence system time failed", e);
				
				result.setBean(false);
				Message message;
				String logText = "Try to get persistence system time failed";
				message = Message.createTextMsg(MessageType.error, logText);
				result.addMessage(message);
			}
		}
		
		return result;
	}

	/**
	 * Checks the live map first, then the database status in the last accessible-node list. It
	 * never starts a new build; without that list, a node not flagged in the map counts as not
	 * suspended.
	 */
	public boolean isSuspendedNode(String nodeId) {
		NodeInfo nodeInfo = nodesInfo.get(nodeId);
		if (nodeInfo != null) {
			if (nodeInfo.isSuspendedNode()) {
				return true;
			}
		}
		
		// fallback using the last accessible nodes info
		List<NodeInfoHolder> infos = lastAccessibleNodesInfo;
		if (infos == null) {
			return false;
		}
        for (NodeInfoHolder info : infos) {
        	if (nodeId.equals(info.getNodeId())) {
        		if (info.getStatus() == Status.SUSPENDED) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @return true if the last node status is STARTING
	 */
	public boolean isStartingNode() {
		if (lastNodeStatus != null) {
			return lastNodeStatus.getStatus() == Status.STARTING;
		} else {
			return false;
		}
	}
	
	/**
	 * @return last known status of this node
	 */
	public NodeStatus getLastNodeStatus() {
		return lastNodeStatus;
	}

	public void setLastNodeStatus(NodeStatus lastNodeStatus) {
		this.lastNodeStatus = lastNodeStatus;
	}

	public void setNodeRun(NodeRun nodeRun) {
		this.nodeRun = nodeRun;
	}

	/**
	 * @return NodeRun belonging to the very start of this node
	 */
	public NodeRun getNodeRun() {
		return nodeRun;
	}

	public String getHash() {
		return hash;
	}

	public String isjGroupsConfigException() {
		return this.jgroupsConfigException;
	}
	
	public void setJgroupsConfigException(String jGroupsConfigExceptionMsg) {
		this.jgroupsConfigException = jGroupsConfigExceptionMsg;
	}

	/**
	 * Runs after injection, so nodeId and security must both be set by then. This node's own hash
	 * becomes trusted before any heartbeat arrives.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		security.addTrustedNodeHash(nodeId, hash);
	}

	/**
	 * Trims expired entries from every buffer while holding each map's lock in turn. Emptied
	 * buffers stay in their maps.
	 */
	public void checkObsoleteStats() {
		int removed;
		synchronized (statsHistories) {
			for (TimeWindowBuffer<NodeStats> queue : statsHistories.values()) {
				removed = queue.evictExpired();
				if (removed > 0 && nodeStatusLogger.isTraceEnabled()) {
					nodeStatusLogger.trace("Stats queue cleanup (" + removed + " removed) size:" + queue.size());
				}
			}
		}
		synchronized (heartBeatHistories) {
			for (TimeWindowBuffer<NodeInfo> queue : heartBeatHistories.values()) {
				removed = queue.evictExpired();
				if (removed > 0 && nodeStatusLogger.isTraceEnabled()) {
					nodeStatusLogger.trace("Heartbeat queue cleanup (" + removed + " removed) size:" + queue.size());
				}
			}
		}
	}
	
	/**
	 * In cluster mode, worker statuses come from the last stored NodeInfo of every known node.
	 * Otherwise they come straight from the local worker manager under this node's id.
	 */
	public List<WorkerNodeStatus> getWorkerNodeStatuses() {
		List<WorkerNodeStatus> workerNodeStatuses = new ArrayList<>();
		
		if (isClusterEnabled()) {
			// process nodes
			for (NodeInfo nodeInfo : getNodesInfoList()) {
				workerNodeStatuses.addAll(
					WorkerNodeStatus.create(nodeInfo.getWorkerStatus(), nodeInfo.getNodeId()));
			}
		} else {
			workerNodeStatuses.addAll(
				WorkerNodeStatus.create(workerManager.getWorkerStatuses(), getNodeId()));
		}
		
		return workerNodeStatuses;
	}

	/**
	 * Checks if the node's HTTP URL is HTTPS
	 */
	public boolean isSslEnabledOnLocalNode() {
		// Reads the configured URL property, not nodeHttpUrl. The prefix test is case-sensitive,
		// so a value starting with HTTPS returns false.
		String url = configuration.getProperty(ClusterInfoGatherer.HTTP_URL_PROPERTY);
		if (url != null && url.startsWith("https")) {
			return true;
		}
		return false;
	}

	public void setClusterEventCreator(ClusterEventCreator clusterEventCreator) {
		this.clusterEventCreator = clusterEventCreator;
	}
	
	@Resource
	public void setEventListenerManager(EventListenerManager eventListenerManager) {
		this.eventListenerManager = eventListenerManager;
		// Also registers this gatherer with the manager, which getCurrentNodeInfo later asks for
		// the event listeners active on this node.
		this.eventListenerManager.setClusterInfoGatherer(this);
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public synchronized void setTempSpaceManager(TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}

	@Resource
	public void setClusterInvoker(ParallelClusterInvoker clusterInvoker) {
		this.parallelClusterInvoker = clusterInvoker;
	}

	@Resource
	public void setDismissedMessagesManager(DismissedMessagesManager dismissedMessagesManager) {
		this.dismissedMessagesManager = dismissedMessagesManager;
	}

	/**
	 * Must be set before the first getCurrentNodeInfo call, which reads the queue without a null
	 * check.
	 */
	public void setJobQueue(JobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}
	
	@Resource
	public void setPerfomanceCollector(PerformanceCollector collection) {
		this.performanceCollector = collection; 
	}
}
