package com.tordarel.server.cluster;

import static com.tordarel.server.persistent.NodeStatus.Status.*;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.commons.utils.ObjectUtils;
import com.tordarel.server.CloverVersionInfo;
import com.tordarel.server.Msg;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.datasource.RetryDataSource;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.facade.api.commands.SuspendCommand;
import com.tordarel.server.facade.api.listing.NodeRunFilter;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.facade.api.resp.NodeInfoHolder;
import com.tordarel.server.persistent.NodeRun;
import com.tordarel.server.persistent.NodeStatus;
import com.tordarel.server.persistent.NodeStatus.StatusReason;
import com.tordarel.server.tempmgr.TempSpaceManager;
import com.tordarel.server.utils.PropertyResolver;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.WorkerStatus;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.manager.WorkerLifeCycleImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;
import javax.persistence.OptimisticLockException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Bean responsible for checking status of the cluster nodes and suspending/resuming them <br>
 * if necessary.
 */
public class NodeStatusManager {
	public static final String NODE_STATUS_MANAGER_NAME = "nodeStatusManager";
	public static final String NODE_STATUS_LOGGER_NAME = "NodeStatusLogger";

	private static final Logger LOG = Logger.getLogger(NodeStatusManager.NODE_STATUS_LOGGER_NAME);

	private static final String NO_CONNECTION_MSG = "MSG_INVALID_NODE_NO_CONNECTION";
	private static final String HEARTBEAT_MISSING_SUSPEND_MSG = "MSG_INVALID_NODE_HEART_BEAT_MISSING_FORCED_SUSPEND";
    private static final String ACCEPTING_FORCED_SUSPEND_MSG = "MSG_INVALID_NODE_ACCEPTING_FORCED_SUSPEND";
    private static final String STOPPED_EXTERNALLY_MSG = "MSG_INVALID_NODE_STOPPED_EXTERNALLY";
    private static final String HTTP_API_BROKEN_SUSPEND_MSG = "MSG_INVALID_NODE_HTTP_NODE_API_BROKEN_FORCED_SUSPEND";
	private static final String DEFERRED_SUSPEND_UPDATE_MSG = "MSG_DEFERRED_NODE_SUSPEND_STATUS_UPDATE_1";
	private static final String AUTOMATIC_RESUME_MSG = "MSG_NODE_AUTOMATIC_RESUME_1";
	
	public static final String DUPLICATE_NODE_ID_MSG = "MSG_INVALID_NODE_DUPLICIT_NODEID";

	private static final String ACCEPTING_FORCED_RESUME_MSG = "MSG_NODE_ACCEPTING_FORCED_RESUME_1";
	private static final String IGNORING_FORCED_RESUME_MSG = "MSG_NODE_IGNORING_FORCED_RESUME_1_MAX_COUNT_EXCEEDED";
    
	public static final String CHECK_MIN_INTERVAL_PROPERTY = "cluster.node.check.checkMinInterval";
	public static final String TOUCH_INTERVAL_PROPERTY = "cluster.node.touch.interval";
	public static final String INTERVAL_BEFORE_AUTORESUME_PROPERTY = "cluster.node.check.intervalBeforeAutoresume";
	public static final String MAX_AUTORESUME_COUNT_PROPERTY = "cluster.node.check.maxAutoresumeCount";
	public static final String RESET_AUTORESUME_COUNT_INTERVAL_PROPERTY = "cluster.node.check.intervalResetAutoresumeCount";
	public static final String FORCED_STOP_STARTUP_INTERVAL_PROPERTY = "cluster.node.touch.forced_stop.startup.interval";
	public static final String FORCED_STOP_INTERVAL_PROPERTY = "cluster.node.touch.forced_stop.interval";
	public static final String MESSAGING_REINIT_LIMIT_PROPERTY = "cluster.node.check.messagingReinitLimit";

    /**
     * Property controlling the maximum time needed for writing to file before its removal
     */
	public static final String SANDBOX_HOME_WRITE_TIMEOUT_PROPERTY = "sandboxes.home.check.filewrite.timeout";

    private ServerConfiguration configuration;

    private CloverVersionInfo cloverVersionInfo;
	
	private ClusterInfoGatherer clusterInfoGatherer;

	private RetryDataSource mainDataSource;

    private ExecutionHelper executionHelper;
	
	private PersistenceService persistenceService;

	private SuspensionManager suspensionManager;

	private TempSpaceManager tempSpaceManager;

	private WorkerManager workerManager;

	private MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

	private OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();

	/**
	 * Custom cache to check if there is another node with the same name.
	 * Values are automatically removed after 1 minute.
	 */
	private final TemporaryContainer<String, Boolean> anotherNodeCache = new TemporaryContainer<>(60 * 1000L);
	/**
	 * Node IDs of suspected nodes
	 */
	private final Set<String> suspectedNodeIds = new HashSet<>();
	/**
	 * Node IDs of autoresume candidates (suspected nodes that seem to be available again, but we're not sure yet).
	 * Key is nodeId, value is the time when the node was detected as a candidate (useful for time intervals computations).
	 */
	private final Map<String, Long> autoresumeCandidates = new HashMap<>();
	/**
	 * Node IDs of suspected nodes given a chance to re-init messaging.
	 * Key is nodeId, value is the time when the chance was given.
	 */
	private final Map<String, Long> reinitCandidates = new HashMap<>();
	
	/**
	 * Number of resume commands (manual or automatic) which were processed since the last start. 
	 * Counter will be set to 0 if manual reset is performed or if the last status update is older than {@link #RESET_AUTORESUME_COUNT_INTERVAL_PROPERTY}.
	 */
	private int autoresumeCount;

	private ExecutorService threadPool;

	/**
	 * Flag pointing at accessibility of the sandboxes home directory.
	 */
	private AtomicBoolean sandboxesAccessible = new AtomicBoolean(true);

	/**
	 * Result of processing a holder.
	 */
	private static class CheckResult {
		private boolean statusChanged;
		private boolean resumeNode;
		private boolean suspendNode;
		private NodeStatus.StatusReason reason;

		public boolean isStatusChanged() {
			return statusChanged;
		}

		public void setStatusChanged(boolean statusChanged) {
			this.statusChanged = statusChanged;
		}

		public boolean isResumeNode() {
			return resumeNode;
		}

		public void setResumeNode(boolean resumeNode) {
			this.resumeNode = resumeNode;
		}

		public boolean isSuspendNode() {
			return suspendNode;
		}

		public void setSuspendNode(boolean suspendNode) {
			this.suspendNode = suspendNode;
		}

		public NodeStatus.StatusReason getReason() {
			return reason;
		}

		public void setReason(NodeStatus.StatusReason reason) {
			this.reason = reason;
		}

	}

	/**
	 * Create new status entries for the starting node.
	 */
	public void createStatusStartup() {
		logDebug("Creating new NodeRun for node " + clusterInfoGatherer.getNodeId());

		// Stale runs of this node ID are marked UNKNOWN before the new run is created. The new
		// STARTING run would otherwise match the status filter. This is skipped in embedded
		// runtime.
		if(!configuration.getBooleanProperty("runtime.embedded.enabled")) {
			updateUnknownRuns(clusterInfoGatherer.getNodeId());
		}

		NodeRun nodeRun = new NodeRun();
		nodeRun.setNodeId(clusterInfoGatherer.getNodeId());
		nodeRun.setStatus(STARTING);
		nodeRun.setSelfCheckTime(new Date());
		nodeRun.setStartupTime(new Date());
		nodeRun.setAvailableCpus(osBean.getAvailableProcessors());
		nodeRun.setAvailableMemoryHeap(memoryBean.getHeapMemoryUsage().getMax());
		nodeRun.setAvailableMemoryNonHeap(memoryBean.getNonHeapMemoryUsage().getMax());

		List<TempSpaceInfo> ts = tempSpaceManager.localTempSpacesInfo();
        long tempSpaceSize = 0;
        // Available temp space is the sum of the total space of all local temp spaces; zero if
        // none exist.
        for (TempSpaceInfo tempSpaceInfo: ts) {
        	tempSpaceSize += tempSpaceInfo.getTotalSpace();
        }
		nodeRun.setAvailableTmpSpace(tempSpaceSize);

		nodeRun.setCloverVersion(getCloverVersion());
		nodeRun.setJavaVersion(System.getProperty("java.version"));
		nodeRun.setTimezone(TimeZone.getDefault().getID());
		nodeRun.setJdbcDriverName(mainDataSource.getJdbcDriverName());
		nodeRun.setJdbcDriverVersion(mainDataSource.getJdbcDriverVersion());
		nodeRun.setHttpUrl(clusterInfoGatherer.getNodeHttpUrl());
		nodeRun.setAsyncUrl(clusterInfoGatherer.getNodeAsyncUrl());
		nodeRun.setClusterEnabled(clusterInfoGatherer.isClusterEnabled());
		
		nodeRun = persistenceService.createNodeRun(nodeRun);
		// autoresumeEnabled is true so the node can be auto-resumed from the start.
		NodeStatus nodeStatus = updateRunStatus(nodeRun, STARTING, true);
		
		clusterInfoGatherer.setNodeRun(nodeStatus.getNodeRun());
		clusterInfoGatherer.setLastNodeStatus(nodeStatus);
		
		autoresumeCount = 0;

		LOG.info("NodeRun registered " + nodeRun + " " + nodeStatus + " ");
	}

    /**
     * Finds previous unfinished runs of the given node and marks them as UNKNOWN.
     * @param nodeId - our starting node
     */
	private void updateUnknownRuns(final String nodeId) {
		NodeRunFilter filter = new NodeRunFilter();
		filter.setNodeId(nodeId);
		filter.setStatusList(STARTING, READY, FORCED_STOP, FORCED_SUSPEND, FORCED_RESUME, SUSPENDED, INVALID);
		List<NodeRun> runs = persistenceService.findNodeRuns(filter, null, 0, Integer.MAX_VALUE);

		if (runs.size() > 0){
			LOG.warn("UpdateUnknownRuns - found: " + runs);
		}else{
			LOG.info("UpdateUnknownRuns - no unknown runs to cleanup");
		}
		
		Date shutdownTime = new Date();
		for (NodeRun nodeRun : runs) {
			LOG.warn("UpdateUnknownRuns - " + nodeRun + " setting as " + UNKNOWN);
			
			//node did not shut down properly, use the current time as its shutdown time
			if (nodeRun.getShutdownTime() == null) {
				nodeRun.setShutdownTime(shutdownTime);
			}
			
			try {
				insertNodeStatus(nodeRun, UNKNOWN, null,
							"Status " + nodeRun.getStatus() + " (last check time: " + nodeRun.getSelfCheckTime() + ") was found while starting node \"" + nodeRun.getNodeId() + "\". "
							+ "It may be caused by sudden stop of the server process, or several nodes using the same node ID.", true);
			} catch (OptimisticLockException e) {
				LOG.warn("Could not update " + nodeRun + ", the entry was updated by other node probably");
			}
		}
		
		// This second pass also closes UNKNOWN runs left without a shutdown time by earlier
		// starts, not only the ones just updated above.
		setShutdownTimeToUnknownRuns(nodeId, shutdownTime);
	}
	
	/**
	 * Set shutdownTime to unknown runs.
	 * This method updates all UNKNOWN runs with no shutdownTime with the given shutdownTime.
	 * @param nodeId our starting node ID
	 * @param shutdownTime shutdown time to be set
	 */
	private void setShutdownTimeToUnknownRuns(final String nodeId, final Date shutdownTime) {
		NodeRunFilter filter = new NodeRunFilter();
		filter.setNodeId(nodeId);
		filter.setStatusList(UNKNOWN);
		filter.setEmptyShutdownTime(true);
		List<NodeRun> runs = persistenceService.findNodeRuns(filter, null, 0, Integer.MAX_VALUE);

		if (runs.size() > 0){
			LOG.warn("SetShutdownTimeToUnknownRuns - found: " + runs);
		}else{
			LOG.info("SetShutdownTimeToUnknownRuns - no unknown runs to update");
		}
		
		for (NodeRun nodeRun : runs) {
			LOG.warn("SetShutdownTimeToUnknownRuns - " + nodeRun + " setting shutdown time " + shutdownTime);
			
			nodeRun.setShutdownTime(shutdownTime);
			
			try {
				insertNodeStatus(nodeRun, UNKNOWN, null,
							"Status " + nodeRun.getStatus() + " (last check time: " + nodeRun.getSelfCheckTime() + ") was found while starting node \"" + nodeRun.getNodeId() + "\". "
							+ "It may be caused by sudden stop of the server process, or several nodes using the same node ID.", true);
			} catch (OptimisticLockException e) {
				LOG.warn("Could not update " + nodeRun + ", the entry was updated by other node probably");
			}
		}
	}

	/**
	 * Get async URLs of other nodes which we can use to exchange messages.
	 * @return list of async URLs
	 */
	public List<String> getNodesAsyncAddresses() {
		List<String> sender = new ArrayList<String>();
		NodeRunFilter filter = new NodeRunFilter();
		filter.setStatusList(READY, STARTING, SUSPENDED, FORCED_SUSPEND, FORCED_RESUME);
		List<NodeRun> runs = persistenceService.findNodeRuns(filter, null, 0, Integer.MAX_VALUE);
		for (NodeRun nodeRun : runs) {
			if (!UnicodeBlanks.isBlank(nodeRun.getAsyncUrl())) {
				sender.add(nodeRun.getAsyncUrl());
			}
		}
		return sender;
	}

	private NodeStatus saveNodeStatus(NodeRun nodeRun, NodeStatus nodeStatus, boolean insert) {
		nodeStatus = persistenceService.updateNodeStatus(nodeRun, nodeStatus, insert);
		logDebug("NodeStatus " + (insert ? "inserted" : "updated") + ": " + nodeStatus);
		logDebug("NodeRun updated: " + nodeRun);
		return nodeStatus;
	}
	
	/**
	 * Insert new node status without status reason and description.
	 * @param nodeRun node run to be updated
	 * @param status new status
	 * @param autoresumeEnabled whether autoresume is enabled
	 * @return new status created in persistence
	 */
	private NodeStatus updateRunStatus(NodeRun nodeRun, NodeStatus.Status status, boolean autoresumeEnabled) {
		return insertNodeStatus(nodeRun, status, null, null, autoresumeEnabled);
	}

	/**
	 * Create new persistent status for given nodeRun
	 * @param nodeRun
	 * @param status
	 * @param statusReason
	 * @param msg
	 * @param autoresumeEnabled
	 * @return new status created in persistence
	 */
	private NodeStatus insertNodeStatus(NodeRun nodeRun, NodeStatus.Status status, NodeStatus.StatusReason statusReason, String msg, boolean autoresumeEnabled) {
		nodeRun.setStatus(status);
		
		NodeStatus nodeStatus = new NodeStatus();
		nodeStatus.setNodeRunId(nodeRun.getId());
		nodeStatus.setNodeId(clusterInfoGatherer.getNodeId());
		nodeStatus.setStatus(status);
		nodeStatus.setStatusReason(statusReason);
		nodeStatus.setStatusDescription(msg);
		nodeStatus.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
		nodeStatus.setUpdateTime(new Date());
		nodeStatus.setAutoresumeEnabled(autoresumeEnabled);
		nodeStatus = persistenceService.updateNodeStatus(nodeRun, nodeStatus, true);
		
		LOG.info("NodeStatus " + nodeStatus + " successfuly inserted");
		
		return nodeStatus;
	}

	/**
	 * Touch the node run of this node in persistence.
	 */
	public void touchNodeRun() {
		NodeRun nodeRun = clusterInfoGatherer.getNodeRun(); 
		if (nodeRun != null) {
			persistenceService.touchNodeRun(nodeRun.getId());
		} else {
			LOG.info("Node run missing. Nothing to touch."); 
		}
	}

	private String getCloverVersion() {
		return cloverVersionInfo.getVersion();
	}

	/**
	 * Persist and return new status 'READY' for this node with given reason.
	 * @param reason reason why the node is switched to READY state
	 * @param resetCount whether the autoresumeCount should be reset to zero (false => increase the autoresumeCount)
	 * @return persisted status
	 */
	public synchronized Response<NodeStatus> changeStatusReady(final NodeStatus.StatusReason reason, final boolean resetCount) {
		Response<NodeStatus> response = changeStatus(READY, reason, true, true);
		if (resetCount) {
			autoresumeCount = 0;
		} else {
			// resetCount false counts this as one more resume toward
			// MAX_AUTORESUME_COUNT_PROPERTY.
			autoresumeCount++;
		}
		return response;
	}

	private synchronized Response<NodeStatus> changeStatus(NodeStatus.Status state, NodeStatus.StatusReason statusReason, boolean autoresumeEnabled,
															boolean runCheckCurrentNodeAndUpdate) {
		Response<NodeStatus> response = new Response<NodeStatus>();

		try {
            // Throws NullPointerException if the node run is not set yet. That exception, like any
            // other, becomes an error message in the response.
            NodeStatus status = persistenceService.findLatestNodeStatus(clusterInfoGatherer.getNodeRun().getId());
            NodeRun nodeRun = status.getNodeRun();
            status.setStatus(state);
            String status_key = null;
            if (statusReason != null) {
                // The description is looked up under the reason's name with the suffix "__DESC".
                status_key = Msg.getMsg(statusReason + "__DESC");
            }
            status.setStatusDescription(status_key);
            status.setStatusReason(statusReason);
            status.setAutoresumeEnabled(autoresumeEnabled);

            LOG.info("Setting " + status + " status to " + status.getStatus());
            nodeRun.setStatus(status.getStatus());
            Date time = new Date();
            nodeRun.setSelfCheckTime(time);
            // Only STOPPED and FORCED_STOP close the run with a shutdown time.
            if (state == STOPPED || state == FORCED_STOP) {
            	nodeRun.setShutdownTime(time);
            }

            if (runCheckCurrentNodeAndUpdate) {
                Response<NodeStatus> newState = checkCurrentNodeAndUpdate(nodeRun, status, true, true);
				response.addMessages(newState);
                if (newState.getBean() != null) {
                	response.setBean(newState.getBean());
                }
            } else {
            	status.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
                NodeStatus fixedStatus = persistenceService.updateNodeStatus(nodeRun, status, true);
				response.setBean(fixedStatus);
				//update cluster info table
				clusterInfoGatherer.setLastNodeStatus(fixedStatus);
				clusterInfoGatherer.setNodeRun(fixedStatus.getNodeRun());
            }
		} catch (Exception e) {
			response.addMessage(Message.createTextMsg(MessageType.error, "Could not update node status",
                    e));
		}
        return response;
    }

    /**
     * Persist suspended status of this node
     * @param statusReason
     * @return persisted status
     */
    public synchronized Response<NodeStatus> changeStatusSuspended(final NodeStatus.StatusReason statusReason) {
        return changeStatus(SUSPENDED, statusReason, true, false);
    }

	/**
	 * Find whether this node was normally stopped in the past.
	 * @return true if the last status was STOPPED
	 */
	public boolean isStatusStopped() {
		NodeStatus lastNodeStatus = clusterInfoGatherer.getLastNodeStatus();
		return lastNodeStatus != null && lastNodeStatus.getStatus() == STOPPED;
	}
	
	/**
	 * Mark this node as normally stopped.
	 * @return persisted status
	 */
	public synchronized Response<NodeStatus> changeStatusStopped() {
		if (clusterInfoGatherer.getLastNodeStatus() == null) {
			LOG.info("Status does not exist at all - cannot update it.");
			Response<NodeStatus> ret = new Response<NodeStatus>();
			ret.addMessage(Message.createTextMsg(MessageType.error, "Status does not exist at all - cannot update it."));
			return ret;
		} else {
			return changeStatus(STOPPED, null, false, false);
		}
	}

	/**
	 * Make a check of current node status in periodical interval 
	 */
	public synchronized void checkCurrentNode() {
		// Works on copies so that the cached status and run change only after a successful save.
		NodeStatus nodeStatus = clusterInfoGatherer.getLastNodeStatus().createCopy();
		NodeRun nodeRun = clusterInfoGatherer.getNodeRun().createCopy();

		nodeRun.setSelfCheckTime(new Date());

		checkCurrentNodeAndUpdate(nodeRun, nodeStatus, false, false);
	}

    /**
     * Perform self-check of this node and update cluster's status.
     *
     * @param nodeRun
     * @param nodeStatus
     * @param insert             if true NodeStatus will be inserted for new status, if false the last NodeState will be
     *                           updated 
     * @param skipHolderCheck    if true, the node run fetched from DB does not replace the given one
     */
	public synchronized Response<NodeStatus> checkCurrentNodeAndUpdate(NodeRun nodeRun, NodeStatus nodeStatus, boolean insert, final boolean skipHolderCheck) {
		logDebug("Checking current node: " + nodeStatus);
		List<NodeInfoHolder> nodeStatuses = null;

		try {
			nodeStatuses = clusterInfoGatherer.getAllAccessibleNodesInfo();
		} catch (Exception e) {
			LOG.error("CheckNode - could not get cluster nodes info", e);
			// This node's autoresume candidacy is dropped on any failure, so the interval before
			// autoresume starts over after the next success.
			autoresumeCandidates.remove(clusterInfoGatherer.getNodeId());
		    Response<NodeStatus> ret = new Response<NodeStatus>();
			ret.addMessage(Message.createTextMsg(MessageType.error, "Could not get cluster nodes info", e));
			// Only an I/O cause is taken as a database outage that justifies self-suspension; any
			// other failure just returns the error. The check on isSuspendedNode avoids suspending
			// a second time.
			if (ExceptionUtils.isCausedBy(e, IOException.class)) {
				if (!suspensionManager.isSuspendedNode()) {
					LOG.warn("CheckNode - I/O error while accessing DB - this node (" + nodeStatus.getNodeId() + ") will be suspended");
					Response<NodeStatus> suspendRet = suspendThisNode(StatusReason.DATABASE_INACCESSIBILITY);
                    suspendRet.addMessages(ret);
                    return suspendRet;
				}
			}
			return ret;
		}

		NodeInfoHolder currentNodeHolder = findCurrentNodeHolder(nodeStatuses);
		// If the database holds a newer version of this node's run than the caller's copy, the
		// database copy replaces it so the save at the end does not hit an optimistic-lock
		// conflict. The callers from changeStatus skip this to keep their pending changes.
		if (!skipHolderCheck && currentNodeHolder != null && currentNodeHolder.getNodeRun() != null && !ObjectUtils.equals(currentNodeHolder.getNodeRun().getVersion(), nodeRun.getVersion())) {
			//different version of nodeRun has been fetched from DB
			nodeRun = currentNodeHolder.getNodeRun();
			nodeStatus = currentNodeHolder.getNodeStatus();
		}
		
		if (clusterInfoGatherer.isClusterEnabled()) {
			//update accessible nodes in sync and async communication channels
			String oldSync = nodeStatus.getSyncAccessibleNodes();
			String oldAsync = nodeStatus.getAsyncAccessibleNodes();
			
			String newSync = collectSyncAccessibleNodes(nodeStatuses);
			String newAsync = collectAsyncAccessibleNodes(nodeStatuses);
			
			if (!ObjectUtils.equals(oldSync, newSync) && !(UnicodeBlanks.isBlank(oldSync) && UnicodeBlanks.isBlank(newSync))) {
				LOG.info("CheckNode - sync visibility list changed, old: "  + oldSync + ", new: " + newSync);
			}

			if (!ObjectUtils.equals(oldAsync, newAsync) && !(UnicodeBlanks.isBlank(oldAsync) && UnicodeBlanks.isBlank(newAsync))) {
				LOG.info("CheckNode - async visibility list changed, old: "  + oldAsync + ", new: " + newAsync);
			}
			
			nodeStatus.setAsyncAccessibleNodes(newAsync);
			nodeStatus.setSyncAccessibleNodes(newSync);
		}
			
        //holder representing this node with the checked run and status
        NodeInfoHolder fakeDefaultHolder = new NodeInfoHolder();
        fakeDefaultHolder.setNodeRun(nodeRun);
        fakeDefaultHolder.setNodeStatus(nodeStatus);

        CheckResult checkResult = new CheckResult();
		// The self-evaluation runs before foreign holders are checked, but its suspend or resume
		// is carried out only after this node's status has been saved below.
		if (currentNodeHolder != null) {
			checkResult = evaluateHolder(currentNodeHolder, nodeStatus, nodeRun, nodeStatuses);
			if (checkResult.isStatusChanged()) {
				insert = true;
			}
		}

		// for each node holder which belongs to different node run:
		List<NodeInfoHolder> holderCopy = new ArrayList<>(nodeStatuses);
		if (currentNodeHolder != null) {
			holderCopy.remove(currentNodeHolder);
		}
		
		Set<String> readyNodeIds = new HashSet<>();
		for (NodeInfoHolder holder: holderCopy) {
			if (holder.getStatus() == READY) {
				readyNodeIds.add(holder.getNodeId());
			}
		}

		for (NodeInfoHolder foreignHolder : holderCopy) {
			NodeStatus foreignNodeStatus = foreignHolder.getNodeStatus();
			NodeRun foreignNodeRun = foreignHolder.getNodeRun();
			NodeInfo foreignNodeInfo = foreignHolder.getNodeInfo();

			if (foreignNodeRun == null) {
				if (foreignNodeInfo != null && !foreignNodeInfo.isSyncMessagingReady()) {
					logDebug("Node " + foreignHolder.getNodeId() + " still starting. Persistence status is missing. Skipping node checks.");
					continue;
				} else {
					LOG.warn("CheckNode - no persistent status record for node " + foreignHolder.getNodeId() + " NodeInfo: " + foreignNodeInfo);
					clusterInfoGatherer.removeUnavailableNode(foreignHolder.getNodeId());
					continue;
				}
			}
			
			// The node has not checked in within the forced-stop interval and neither channel
			// reaches it, so it is marked FORCED_STOP. Nodes that are already FORCED_STOP are
			// skipped, so the stop is written only once.
			if (!isRecentlyChecked(foreignHolder) && foreignNodeRun.getStatus() != FORCED_STOP && !foreignHolder.isAsyncAvailable() && !foreignHolder.isSyncAvailable()) {
				// node was not checked recently and all channels to it are down - stop all its jobs
				
				LOG.warn("CheckNode - about to forcibly stop " + foreignNodeRun);
				
				try {
					// A node that is still STARTING has never written a self-check time, so its
					// startup time serves as the last sign of life.
					Date notCheckedAfter = foreignNodeRun.getStatus() == STARTING ? foreignNodeRun.getStartupTime() : foreignNodeRun.getSelfCheckTime();
					String msg = Msg.getMsg(NO_CONNECTION_MSG, clusterInfoGatherer.getNodeId(), foreignNodeRun.getNodeId(), notCheckedAfter);
					foreignNodeStatus.setStatusDescription(msg);
					foreignNodeRun.setStatus(FORCED_STOP);
					foreignNodeStatus.setStatus(FORCED_STOP);
					foreignNodeStatus.setStatusReason(StatusReason.DATABASE_INACTIVITY);
					foreignNodeStatus.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
					// Reassigning from the saved result keeps the entity that persistence
					// returned; the in-memory copy could otherwise be stale for the solver below.
					foreignNodeRun = saveNodeStatus(foreignNodeRun, foreignNodeStatus, true).getNodeRun();
					if (configuration.getBooleanProperty("cluster.node.touch.forced_stop.solve_running_jobs.enabled")) {
						executionHelper.solveUnresolvedGraphs(foreignNodeRun.getNodeId(), null);
					} else {
						logDebug("Solving running jobs disabled");
					}
				} catch (OptimisticLockException e) {
					LOG.warn("CheckNode - concurrent update of " + foreignNodeRun + " failed, the entry was updated by other node probably");
				}
				continue;
			}
			
			if (suspectedNodeIds.contains(foreignHolder.getNodeId())) {
				// foreign node is suspected from failure
				if (foreignHolder.isSyncAvailable() && !foreignHolder.isAsyncAvailable()) {
					// it might be fixed after JGroups re-init, so give it time to re-init messaging
					// if not fixed till that time, force suspend it
					if (!reinitCandidates.containsKey(foreignHolder.getNodeId())) {
						LOG.info("CheckNode - node " + foreignHolder.getNodeId() + " is not suspected yet, we will give it chance to re-init jgroups");
						reinitCandidates.put(foreignHolder.getNodeId(), System.currentTimeMillis());
						continue;
					} else {
						long reinitLimit = configuration.getLongProperty(MESSAGING_REINIT_LIMIT_PROPERTY);
						long reinitRequestTime = reinitCandidates.get(foreignHolder.getNodeId());
						if (System.currentTimeMillis() - reinitRequestTime > reinitLimit) {
							LOG.info("CheckNode - suspected node " + foreignHolder.getNodeId() + " had a chance to re-init messaging, but it did not help - force suspend it");
							//we will continue with common code - force suspend
							reinitCandidates.remove(foreignHolder.getNodeId());
						} else {
							// limit not exceeded yet
							continue;
						}
					}
				}
				
				suspectedNodeIds.remove(foreignHolder.getNodeId());
				reinitCandidates.remove(foreignHolder.getNodeId());

				if (!foreignHolder.isAsyncAvailable() || !foreignHolder.isSyncAvailable()) {	
					// forced suspend only from the node preferred by the comparator to avoid simultaneous forced suspend from two or more nodes
					boolean youngestNode = (new NodeInfoHolderComparator(readyNodeIds)).compare(fakeDefaultHolder, foreignHolder) > 0;
					if (youngestNode) {
						// A node that is already SUSPENDED keeps its state, so its own status
						// reason is not overwritten with NETWORK_INACCESSIBILITY.
						if (foreignNodeRun.getStatus() != FORCED_SUSPEND && foreignNodeRun.getStatus() != SUSPENDED) {
							// do not change SUSPENDED state on FORCED_SUSPEND
							try {
								String msg = null;
								if (!foreignHolder.isAsyncAvailable()) {
									msg = Msg.getMsg(HEARTBEAT_MISSING_SUSPEND_MSG, foreignNodeRun.getNodeId(), nodeRun.getNodeId());
								} else if (!foreignHolder.isSyncAvailable()) {
									msg = Msg.getMsg(HTTP_API_BROKEN_SUSPEND_MSG, foreignNodeRun.getNodeId(), nodeRun.getNodeId());
								}
								foreignNodeStatus.setStatusDescription(msg);
								LOG.warn("CheckNode - forced suspend of " + foreignNodeRun + " " + msg);
								foreignNodeRun.setStatus(FORCED_SUSPEND);
								foreignNodeStatus.setStatus(FORCED_SUSPEND);
								foreignNodeStatus.setStatusReason(StatusReason.NETWORK_INACCESSIBILITY);
								foreignNodeStatus.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
								foreignNodeRun = saveNodeStatus(foreignNodeRun, foreignNodeStatus, true).getNodeRun();								
							} catch (OptimisticLockException e) {
								LOG.warn("CheckNode - concurrent update of " + foreignNodeRun + " failed, the entry was updated by other node probably");
							}
							continue;
						}
					} else {
						if (!fakeDefaultHolder.isSuspendedNode()) {
							LOG.warn("CheckNode - node " + foreignHolder.getNodeId() + " seems to be unavailable, but this node (" + fakeDefaultHolder.getNodeId() + ") is even less accessible and should be suspended");
						}
					}
				}				
			}

			// check if foreign node should be resumed
			if (isSuspendedByFailure(foreignHolder)&&					// foreign node is suspended because of DB/network failure
				(nodeRun.getStatus() == READY || 						// we have not been tagged with another status
				 isSuspendedWithReason(nodeStatus, StatusReason.DATABASE_INACTIVITY))	// self suspension only because of DB inactivity
			) {																		// and not network inaccessibility ->
				if (isFullyAvailable(foreignHolder)&&				// the node is accessible and recently checked
					isMutuallyVisible(fakeDefaultHolder, foreignHolder) &&		// we are accessible from all other nodes reciprocally
					Boolean.TRUE.equals(foreignNodeStatus.getAutoresumeEnabled())		// if disabled, only a manual resume will help
				) {
					// The first sighting only records a timestamp. The resume happens on a later
					// pass once INTERVAL_BEFORE_AUTORESUME_PROPERTY milliseconds have gone by with
					// the node still fully available; any pass that finds it unavailable drops the
					// candidacy.
					if (!autoresumeCandidates.containsKey(foreignHolder.getNodeId())) {
						autoresumeCandidates.put(foreignHolder.getNodeId(), System.currentTimeMillis());
					} else {
						long interval = configuration.getLongProperty(INTERVAL_BEFORE_AUTORESUME_PROPERTY);
						long checked = autoresumeCandidates.get(foreignHolder.getNodeId());
						if (System.currentTimeMillis() - checked > interval) {
							// node has been candidate for autoresume for more than given interval
							autoresumeCandidates.remove(foreignHolder.getNodeId());
							try {
								String msg = Msg.getMsg(AUTOMATIC_RESUME_MSG, foreignNodeStatus.getNodeId());
								foreignNodeStatus.setStatusDescription(msg);
								LOG.info("CheckNode - forced resume of " + foreignNodeRun + " " + msg);
								foreignNodeRun.setStatus(FORCED_RESUME);
								foreignNodeStatus.setStatus(FORCED_RESUME);
								foreignNodeStatus.setStatusReason(null);
								foreignNodeStatus.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
								foreignNodeRun = saveNodeStatus(foreignNodeRun, foreignNodeStatus, true).getNodeRun();
							} catch (OptimisticLockException e) {
								LOG.warn("CheckNode - concurrent update of " + foreignNodeRun + " failed, the entry was updated by other node probably");
							}
							continue;
						} else {
							// keep the node as a candidate for autoresume
							logDebug("Node " + foreignHolder.getNodeId() + " still seems to be available, keeping it as a candidate for forced resume");
						}
					}
				} else {
					// node is not fully available, discard its candidature
					autoresumeCandidates.remove(foreignHolder.getNodeId());
				}
			} else {
				// discard possible incorrect candidate
				autoresumeCandidates.remove(foreignHolder.getNodeId());
			}

			// both nodes are READY - check connections to the foreign node
			if (NodeStatus.Status.READY == foreignNodeRun.getStatus() && NodeStatus.Status.READY == nodeRun.getStatus()) {
				if (!foreignHolder.isAsyncAvailable() || !foreignHolder.isSyncAvailable()) {
					String suspectedChannel = "";
					if (!foreignHolder.isAsyncAvailable()) {
						suspectedChannel += "async";
					}
					if (!foreignHolder.isSyncAvailable()) {
						if (!suspectedChannel.isEmpty()) {
							suspectedChannel += " and ";
						}
						suspectedChannel += "sync";
					}
				    LOG.warn("CheckNode - lost " + suspectedChannel + " connection with node " + foreignNodeRun.getNodeId());
					// The first lost-channel observation only marks the node as suspected and
					// skips it for this pass. Action is taken on a later pass, when the suspected
					// branch above runs, so a single transient failure does not trigger a suspend.
					if (!suspectedNodeIds.contains(foreignHolder.getNodeId())) {
						logDebug("Node " + foreignHolder.getNodeId() + " is no accessible via " + suspectedChannel + " connection, adding to suspected ones");
						suspectedNodeIds.add(foreignHolder.getNodeId());
						if (autoresumeCandidates.containsKey(foreignHolder.getNodeId())) {
							LOG.info("CheckNode - node " + foreignHolder.getNodeId() + " was a candidate for forced resume, but it is inaccessible once again");
							autoresumeCandidates.remove(foreignHolder.getNodeId());
						}
						continue;
					}
				}	
				
				//agreed decision what node suspend must be decided by all nodes - some nodes may be inaccessible for the same time
				if (foreignNodeInfo != null && foreignNodeInfo.isSuspendSuggested()) {
					// The preferred node comes from NodeRunIdComparator ordering over all holders,
					// so every node picks the same one. Only that one is force-suspended, even
					// when several nodes suggest a suspend.
					NodeInfoHolder preferredNode = pickPreferredNode(nodeStatuses);
					if (foreignHolder.getNodeId().equals(preferredNode.getNodeId())) {
						try {
							String msg = Msg.getMsg(foreignNodeInfo.getMessages());
							foreignNodeStatus.setStatusDescription(msg);
							LOG.warn("CheckNode - forced suspend of " + foreignNodeRun + " " + msg);
							foreignNodeRun.setStatus(FORCED_SUSPEND);
							foreignNodeStatus.setStatus(FORCED_SUSPEND);
							foreignNodeStatus.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
							foreignNodeRun = saveNodeStatus(foreignNodeRun, foreignNodeStatus, true).getNodeRun();
						} catch (OptimisticLockException e) {
							LOG.warn("CheckNode - concurrent update of " + foreignNodeRun + " failed, the entry was updated by other node probably");
						}
					}	
				}
			}
		}

		logDebug("CheckCurrentNode end");
		nodeStatus.setUpdatedByNodeId(clusterInfoGatherer.getNodeId());
		nodeRun.setSelfCheckTime(new Date());
		// The status is persisted before a suspend or resume is triggered, so the database shows
		// the evaluated state even if that command fails.
		NodeStatus fixedNodeStatus = saveNodeStatus(nodeRun, nodeStatus, insert);
		// update cluster info table
		clusterInfoGatherer.setLastNodeStatus(fixedNodeStatus);
		clusterInfoGatherer.setNodeRun(fixedNodeStatus.getNodeRun());

		if (checkResult.isSuspendNode()) {
			return suspendThisNode(checkResult.getReason());
		} else if (checkResult.isResumeNode()) {
			// THIS NODE is suspended but the cause of suspension is gone
			return suspensionManager.doResumeThisNode(
					SuspendCommand.createCommandClusterNode(nodeRun.getNodeId(), false, checkResult.getReason(), false));
		} else {
			Response<NodeStatus> retVal;			
			retVal = new Response<NodeStatus>(fixedNodeStatus);
			return retVal;
		}
	}

	/**
	 * Check writing to the sandboxes home directory.
	 */
	public void checkSandboxHome() {
		boolean accessible = false;

		try {
			// The write probe runs on the pool so a hung filesystem cannot block the caller past
			// the configured timeout. On timeout the task is cancelled and accessibility is false.
			Future<Boolean> future = threadPool.submit(() -> {
				String sandboxes = configuration.getProperty("sandboxes.home");
				Path tempFile = Files.createTempFile(
						Paths.get(new PropertyResolver(configuration.getProperties()).resolve(sandboxes)), ".timestamp_" + clusterInfoGatherer.getNodeId(), null);
				Files.delete(tempFile);
				return true;
			});
			int timeout = configuration.getIntProperty(SANDBOX_HOME_WRITE_TIMEOUT_PROPERTY);
			try {
				accessible = future.get(timeout, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				future.cancel(true);
				throw e;
			}
		} catch (Exception e) {
			LOG.error("Unable to access sandbox home", e);
		}

		// The flag is read by the self-autoresume check for sandbox-related suspensions.
		sandboxesAccessible.set(accessible);
		if (!accessible) {
			autoresumeCandidates.remove(clusterInfoGatherer.getNodeId());
			if (!suspensionManager.isSuspendedNode()) {
				LOG.error("Unable to access sandbox home, suspending node");
				suspendThisNode(StatusReason.SANDBOXES_HOME_INACCESSIBILITY);
			}
		}
	}

	/**
	 * Suspend this (problematic) node.
	 * @param reason reason of unavailability
	 * @return status of this node
	 */
	private Response<NodeStatus> suspendThisNode(final NodeStatus.StatusReason reason) {
		return suspensionManager.doSuspendThisNode(
				SuspendCommand.createCommandClusterNode(clusterInfoGatherer.getNodeId(), false, reason, false));
	}

	private boolean isSuspendedByFailure(NodeInfoHolder holder) {
		NodeStatus status = holder.getNodeStatus();
		if (status != null && status.getStatus() == SUSPENDED) {
			return (status.getStatusReason() == StatusReason.DATABASE_INACTIVITY ||
					status.getStatusReason() == StatusReason.NETWORK_INACCESSIBILITY);
		}
		else
			return false;
	}

	private boolean isSuspendedWithReason(NodeStatus status, StatusReason reason) {
		if (status != null && status.getStatus() == SUSPENDED) {
			return status.getStatusReason() == reason;
		}
		else
			return false;
	}

	//beware - this check does not provide any guarantee that connection with a node is available at the moment
	private boolean isFullyAvailable(NodeInfoHolder holder) {
		return holder.isAsyncAvailable() && holder.isSyncAvailable() && isRecentlyChecked(holder);
	}

	/**
	 * The age is measured against the time the holder's run was fetched, not the current time, so
	 * a slow gather does not age the node. A missing run counts as not recently checked.
	 */
	private boolean isRecentlyChecked(NodeInfoHolder holder) {
		NodeRun nodeRun = holder.getNodeRun();
		if (nodeRun == null) {
			return false;
		}
		
		if (nodeRun.getStatus() == STARTING) {
			Date startupTime = nodeRun.getStartupTime();
			long forcedStopStartupInterval = configuration.getLongProperty(FORCED_STOP_STARTUP_INTERVAL_PROPERTY);
			return holder.getNodeRunFetchTime() - startupTime.getTime() < forcedStopStartupInterval;
		} else {
			Date statusTouchTime = nodeRun.getSelfCheckTime();
			long touchInterval = configuration.getLongProperty(FORCED_STOP_INTERVAL_PROPERTY);
			return holder.getNodeRunFetchTime() - statusTouchTime.getTime() < touchInterval;
		}
	}

	/**
	 * Pick the first node in the order given by {@link NodeRunIdComparator}.
	 * @param nodeStatuses
	 * @return selected node
	 */
	private NodeInfoHolder pickPreferredNode(List<NodeInfoHolder> nodeStatuses) {
		// The input list is sorted as a copy to leave the caller's order intact. It assumes at
		// least one holder.
		List<NodeInfoHolder> copy = new ArrayList<>(nodeStatuses);
		Collections.sort(copy, new NodeRunIdComparator());
		return copy.get(0);
	}

	/**
	 * Find holder associated with current node
	 * @param nodeStatuses
	 * @return node info of current node
	 */
	private NodeInfoHolder findCurrentNodeHolder(List<NodeInfoHolder> nodeStatuses) {
		for (NodeInfoHolder holder: nodeStatuses) {
			// Matching is by run ID rather than node ID, so another run with the same node ID is
			// not taken for this node.
			if (clusterInfoGatherer.getNodeRun() != null &&
				Long.valueOf(clusterInfoGatherer.getNodeRun().getId()).equals(holder.getNodeRunId())) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * Check state of node with given nodeId
	 *
	 * @param checkedNodeHolder
	 * @param status
	 * @param nodeRun
	 * @param nodeHolders
	 * @return result of check
	 */
	private CheckResult evaluateHolder(NodeInfoHolder checkedNodeHolder, NodeStatus status, NodeRun nodeRun,
			List<NodeInfoHolder> nodeHolders) {
		CheckResult result = new CheckResult();

		NodeRun currentNodeRun = checkedNodeHolder.getNodeRun();
		NodeStatus thisPersistentStatus = checkedNodeHolder.getNodeStatus();
		NodeInfo lastInfo = checkedNodeHolder.getNodeInfo();

		//duplicit nodeId
		for (final NodeInfoHolder holder : nodeHolders) {
			if (holder.getNodeRunId() == null)
				continue;
			if (holder.getNodeRunId().longValue() != checkedNodeHolder.getNodeRunId().longValue() && holder.getNodeId().equals(checkedNodeHolder.getNodeId())) {
				//holder with same nodeId but different node run id
				boolean conflict = false;
				if (NodeStatus.Status.READY.equals(currentNodeRun.getStatus())) {
					if (holder.getNodeRun() != null && currentNodeRun.getSelfCheckTime().before(holder.getNodeRun().getSelfCheckTime())) {
						conflict = true;
					}
					if (holder.getAsyncInfo() != null) {
						conflict = true;
					}
					if (holder.isSyncAvailable()) {
						conflict = true;
					}
				}
				if (conflict) {
                    //two nodes with same ID are active!
                    String msg = Msg.getMsg(DUPLICATE_NODE_ID_MSG, checkedNodeHolder.getNodeId(), checkedNodeHolder.getNodeRunId());
                    LOG.warn("CheckNode " + msg);
                    status.setStatusDescription(msg);
                    nodeRun.setStatus(FORCED_SUSPEND);
                    status.setStatus(FORCED_SUSPEND);
                    result.setSuspendNode(true);
                    result.setStatusChanged(true);;
                    break;
				}
			}
		}
		
		// This node's run was deleted or force-stopped by another node, so this node must suspend
		// itself. The persisted reason is carried over when there is one.
		if (currentNodeRun == null ||
				NodeStatus.Status.FORCED_STOP.equals(currentNodeRun.getStatus())) {
			// the persistent run of this node is missing or was forcibly stopped - we are forced to suspend
			String msg = Msg.getMsg(STOPPED_EXTERNALLY_MSG);
			LOG.warn("CheckNode - " + msg);
			status.setStatusDescription(msg);
			nodeRun.setStatus(FORCED_SUSPEND);
			status.setStatus(FORCED_SUSPEND);
			if (thisPersistentStatus != null) {
				status.setStatusReason(thisPersistentStatus.getStatusReason());
				result.setReason(thisPersistentStatus.getStatusReason());
			}
			result.setSuspendNode(true);
			result.setStatusChanged(true);
		}

		// The suspension manager says this node is suspended but the database still shows READY or
		// FORCED_STOP. The status is rewritten as SUSPENDED with the manager's reason and time.
		if (thisPersistentStatus != null &&
				 // self inconsistent state
				 (thisPersistentStatus.getStatus() == READY || // not saved
					thisPersistentStatus.getStatus() == FORCED_STOP) && // saved [by other node] as forced stop
				suspensionManager.isSuspendedNode()) {
			status.setStatusDescription(Msg.getMsg(DEFERRED_SUSPEND_UPDATE_MSG, suspensionManager.getSuspensionTime()));
			nodeRun.setStatus(SUSPENDED);
			status.setStatus(SUSPENDED);
			status.setStatusReason(suspensionManager.getSuspensionReason());
			result.setStatusChanged(true);
			LOG.info("CheckNode - this node is suspended, but its status is " + thisPersistentStatus + " - will try to update status in DB");
		}

		// Another node wrote FORCED_SUSPEND for this node. It is accepted here, unless a local
		// suspend command has already been applied.
		if (thisPersistentStatus != null && // persistent status exists
				currentNodeRun != null && // self is not removed from DB
				FORCED_SUSPEND.equals(currentNodeRun.getStatus()) && // someone else decided to forcibly suspend us
				!suspensionManager.isSuspendedNode()) { // self is not suspended by command already
			String msg = Msg.getMsg(ACCEPTING_FORCED_SUSPEND_MSG, thisPersistentStatus.getUpdatedByNodeId());
			LOG.warn("CheckNode - " + msg);
			status.setStatusDescription(msg);
			nodeRun.setStatus(FORCED_SUSPEND);
			status.setStatus(FORCED_SUSPEND);
			status.setStatusReason(thisPersistentStatus.getStatusReason());
			result.setSuspendNode(true);
			result.setReason(thisPersistentStatus.getStatusReason());
			result.setStatusChanged(true);
		}

		// Once RESET_AUTORESUME_COUNT_INTERVAL_PROPERTY minutes (converted to ms) have passed
		// since the last status update, the autoresume counter is reset and autoresume is
		// re-enabled. For example, with 60 the threshold is 3,600,000 ms.
		if (status.getUpdateTime() != null && System.currentTimeMillis() - status.getUpdateTime().getTime() > getAutoresumeResetMillis()) {
			//A reasonable amount of time has elapsed without problems - safely forget past
			logDebug("Reset autoresumeCount for " + checkedNodeHolder);
			autoresumeCount = 0;
			if (!Boolean.TRUE.equals(status.getAutoresumeEnabled())) {
				logDebug("Set autoresumeEnabled to true for " + status);
				status.setAutoresumeEnabled(true);
			}
		}
		
		int maxAutoresumeCount = configuration.getIntProperty(MAX_AUTORESUME_COUNT_PROPERTY);

		if (thisPersistentStatus != null) {
			logDebug("CheckNode - before restore - status: " + thisPersistentStatus.getStatus() + ", statusReason: " + thisPersistentStatus.getStatusReason() +
					", getAutoresumeEnabled: " + thisPersistentStatus.getAutoresumeEnabled() + ", autoresumeCount: " + autoresumeCount);
		}
		// Self-autoresume applies only to suspensions caused by database or sandboxes-home
		// inaccessibility, only with autoresume enabled, and only when the node really is
		// suspended. Any other persisted reason drops this node's candidacy.
		if (thisPersistentStatus != null && thisPersistentStatus.getStatus() == NodeStatus.Status.SUSPENDED && //thisNode is suspended
				(thisPersistentStatus.getStatusReason() == StatusReason.DATABASE_INACCESSIBILITY || thisPersistentStatus.getStatusReason() == StatusReason.SANDBOXES_HOME_INACCESSIBILITY)
				&& Boolean.TRUE.equals(thisPersistentStatus.getAutoresumeEnabled())
				&& suspensionManager.isSuspendedNode() //this node is really suspended
		) {
			boolean allConnsOk = false;
			StatusReason newStatusReason = null;
			switch (thisPersistentStatus.getStatusReason()) {
				case DATABASE_INACCESSIBILITY:
					allConnsOk = allNodesSeeNode(nodeHolders, checkedNodeHolder.getNodeId());
					newStatusReason = StatusReason.DATABASE_ACCESSIBILITY;
					break;

				case SANDBOXES_HOME_INACCESSIBILITY:
					allConnsOk = sandboxesAccessible.get();
					newStatusReason = StatusReason.SANDBOXES_HOME_ACCESSIBILITY;
					break;

				default:
					// This is unreachable unless the reason check above is widened without adding
					// a case here.
					throw new IllegalArgumentException("Unexpected status reason");
			}

			if (allConnsOk) { //the cause of suspension is gone
				if (!autoresumeCandidates.containsKey(checkedNodeHolder.getNodeId())) {
					LOG.info("CheckNode - put " + checkedNodeHolder + " to " + autoresumeCandidates);
					autoresumeCandidates.put(checkedNodeHolder.getNodeId(), System.currentTimeMillis());
				} else {
					long interval = configuration.getLongProperty(INTERVAL_BEFORE_AUTORESUME_PROPERTY);
					long checked = autoresumeCandidates.get(checkedNodeHolder.getNodeId());
					if (System.currentTimeMillis() - checked > interval) {
						// node has been candidate for autoresume for more than given interval
						String msg = Msg.getMsg(String.format("%s__FIXED", newStatusReason));
						// When autoresumeCount reaches maxAutoresumeCount, the node stays
						// suspended and autoresume is disabled, so a manual resume is required.
						// For example, with a max of 3 the fourth resume is refused.
						if (autoresumeCount < maxAutoresumeCount) {
							LOG.info(String.format("CheckNode - %s, resuming node", msg));
							result.setResumeNode(true);
							result.setReason(newStatusReason);
						} else {
							LOG.info(String.format("CheckNode - %s, but autoresume limit has been exceeded. Awaiting manual resume.", msg));
							status.setAutoresumeEnabled(false);
						}
					}
				}
			} else {
				autoresumeCandidates.remove(checkedNodeHolder.getNodeId());
			}
		} else {
			autoresumeCandidates.remove(checkedNodeHolder.getNodeId());
		}



		// Another node wrote FORCED_RESUME for this node. It obeys only under the same autoresume
		// limit; otherwise it writes SUSPENDED back with autoresume disabled.
		if (thisPersistentStatus != null &&
				thisPersistentStatus.getStatus() == FORCED_RESUME &&
				suspensionManager.isSuspendedNode()) {
			if (autoresumeCount < maxAutoresumeCount) {
				//this node has accepted resume decision by another node
				String msg = Msg.getMsg(ACCEPTING_FORCED_RESUME_MSG, thisPersistentStatus.getUpdatedByNodeId());
				LOG.info("CheckNode - " + msg);
				status.setStatusDescription(msg);
				status.setStatusReason(null);
				status.setStatus(FORCED_RESUME);
				nodeRun.setStatus(FORCED_RESUME);
				result.setResumeNode(true);
				result.setStatusChanged(true);
			} else {
				//we have been forcibly resumed again, but the autoresume limit has been reached
				String msg = Msg.getMsg(IGNORING_FORCED_RESUME_MSG, thisPersistentStatus.getUpdatedByNodeId());
				LOG.info("CheckNode - " + msg);
				status.setStatusDescription(msg);
				status.setStatus(NodeStatus.Status.SUSPENDED);
				nodeRun.setStatus(NodeStatus.Status.SUSPENDED);
				status.setAutoresumeEnabled(false);
				result.setStatusChanged(true);
			}
		}

		if (lastInfo != null && !lastInfo.isSuspendedNode()) {
			if (lastInfo != null && lastInfo.isSuspendSuggested()) {
				//agreed decision what node suspend must be decided by all nodes - some nodes may be inaccessible for the same time
				NodeInfoHolder preferredNode = pickPreferredNode(nodeHolders);
				if (checkedNodeHolder.getNodeId().equals(preferredNode.getNodeId())) {
					String msg = Msg.getMsg(lastInfo.getMessages());
					LOG.warn("CheckNode - " + msg);
					status.setStatusDescription(msg);
					nodeRun.setStatus(FORCED_SUSPEND);
					status.setStatus(FORCED_SUSPEND);
					result.setSuspendNode(true);
					result.setStatusChanged(true);
				}
			}
		}

		// This node is already suspended locally, still suggests a suspend and is persisted as
		// READY, so the suspend is requested again without marking the status as changed.
		if (lastInfo != null && lastInfo.isSuspendedNode() && lastInfo.isSuspendSuggested() && READY.equals(status.getStatus())) {
			result.setSuspendNode(true);
		}
		
		// With workers enabled, a STARTING node becomes READY once any worker is RUNNING, or once
		// every reported worker is in an error state. It stays STARTING while some worker is still
		// initializing. thisPersistentStatus is dereferenced here without a null check.
		if (workerManager.isWorkerEnabled() && lastInfo != null && lastInfo.getWorkerStatus() != null) {
			boolean workerAvailable = false;
			List<WorkerStatus> workerStatus = lastInfo.getWorkerStatus();
			for (WorkerStatus w: workerStatus) {
				if (w.getState() == WorkerLifeCycleImpl.WorkerState.RUNNING) {
					workerAvailable = true;
					break;
				}
			}
			if (Boolean.TRUE.equals(thisPersistentStatus.getWorkerAvailable()) != workerAvailable) {
				//running status does not match persistent worker info, update
				status.setWorkerAvailable(workerAvailable);
				result.setStatusChanged(true);
				
				if (thisPersistentStatus.getStatus() == STARTING) {
					if (workerAvailable) {
						NodeStatus.Status targetStatus = READY;
						nodeRun.setStatus(targetStatus);
						status.setStatus(targetStatus);
					}
				}
			} else {
				// check if we can consider node as READY
				if (thisPersistentStatus.getStatus() == STARTING) {
					Boolean newAvailability = null;
					if (workerAvailable) { 
						newAvailability = Boolean.TRUE;
					} else if (!workerStatus.isEmpty()) {
						// no worker is available at the moment, but some workers are still being re-initialized - node is not available
						boolean notAvailableYet = false;
						for (WorkerStatus worker: workerStatus) {
							if (!worker.isInErrorState()) {
								notAvailableYet = true;
								break;
							}
						}
						if (!notAvailableYet) {
							newAvailability = Boolean.FALSE;
						}
					}
					if (newAvailability != null) {
						status.setWorkerAvailable(newAvailability);
						result.setStatusChanged(true);
						
						NodeStatus.Status targetStatus = READY;
						nodeRun.setStatus(targetStatus);
						status.setStatus(targetStatus);
					}
				}
			}
			return result;
		} else {
			// Without workers, a STARTING node becomes READY on the first evaluation.
			if (!workerManager.isWorkerEnabled()) {
				// we do not have worker enabled and thus the node is immediately ready
				if (thisPersistentStatus.getStatus() == STARTING) {
					NodeStatus.Status targetStatus = READY;
					nodeRun.setStatus(targetStatus);
					status.setStatus(targetStatus);
					result.setStatusChanged(true);
				}
			}
		}

		return result;
	}

	private String collectAsyncAccessibleNodes(List<NodeInfoHolder> nodeStatuses) {
		Set<String> asyncNodes = new TreeSet<String>();
		for (NodeInfoHolder status : nodeStatuses) {
			if (status.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
				continue;
			}

			if (!status.isAsyncAvailable()) {
				continue;
			}
			asyncNodes.add(status.getNodeId());
		}
		// The TreeSet gives a sorted, comma-joined list, so equal sets always produce equal
		// strings for change detection.
		String ret = StringUtils.join(asyncNodes.iterator(), ',');
		logDebug("GetAsyncAccessibleNodes - async nodes: " + ret);
		return ret;
	}

	/**
	 * Check whether there is another node with the same name.
	 * Runs of this node whose selfCheckTime is newer than checkMinInterval + 10 seconds are counted;
	 * more than one such run means another instance of this node.
	 * The result is cached for up to 1 minute.
	 * 
	 * @return true if there is another node instance running under the same nodeId, false otherwise
	 */
	public boolean isThereAnotherNodeWithSameName() {
		String nodeId = clusterInfoGatherer.getNodeId();
		
		//use cached value (may be up to 1 minute "old")
		Boolean there = anotherNodeCache.get(nodeId);
		if (there == null) {
			NodeRunFilter filter = new NodeRunFilter();
			filter.setNodeId(clusterInfoGatherer.getNodeId());
			// A run counts as alive if it checked in within checkMinInterval plus 10 s. For
			// example, with a 20000 ms interval the window is the last 30 s. More than one such
			// run means a duplicate.
			filter.setSelfCheckTimeFrom(new Date(System.currentTimeMillis() - (configuration.getLongProperty(CHECK_MIN_INTERVAL_PROPERTY) + 10000)));
			List<NodeRun> possiblyStopped = persistenceService.findNodeRuns(filter, null, 0, Integer.MAX_VALUE);
			there = possiblyStopped.size() > 1;
			anotherNodeCache.put(nodeId, there);
		}
		
		return there;
	}

	private String collectSyncAccessibleNodes(List<NodeInfoHolder> nodeStatuses) {
		Set<String> syncNodes = new TreeSet<String>();
		for (NodeInfoHolder status : nodeStatuses) {
			if (status.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
				continue;
			}

			if (!status.isSyncAvailable()) {
				continue;
			}
			syncNodes.add(status.getNodeId());
		}
		String ret = StringUtils.join(syncNodes.iterator(), ',');
		logDebug("GetSyncAccessibleNodes - sync nodes: " + ret);
		return ret;
	}

	/**
	 * Returns true only when every other holder lists missingNodeId in both its async and its sync
	 * accessible set. It returns true for an empty list or for a list holding only the node
	 * itself. contains() is called on getters that are not null-checked here.
	 */
	private boolean allNodesSeeNode(List<NodeInfoHolder> nodes, String missingNodeId) {
		for (NodeInfoHolder status : nodes) {
			if (!ObjectUtils.equals(status.getNodeId(), missingNodeId)) {
				if (!status.getAsyncAccessibleNodes().contains(missingNodeId)) {
					return false;
				}
				if (!status.getSyncAccessibleNodes().contains(missingNodeId)) {
					return false;
				}
			} else {
				continue;
			}
		}

		return true;
	}
	
	/**
	 * Compares the async and then the sync accessibility sets of both holders. Each pair must
	 * first contain the other node, and once that entry is removed the remaining sets must be
	 * equal. Example: holder1 sees {B, C}, holder2 (B) sees {A, C}, so after removal both are {C}
	 * and the check passes. The sets are taken from the holders and changed in place with
	 * remove(), so any later reader of those sets may see them without the peer entry.
	 */
	private boolean isMutuallyVisible(NodeInfoHolder holder1, NodeInfoHolder holder2) {
		Set<String> set1 = holder1.getAsyncAccessibleNodes();
		Set<String> set2 = holder2.getAsyncAccessibleNodes();
		
		if (!set1.contains(holder2.getNodeId()) || !set2.contains(holder1.getNodeId())) {
			return false;
		}
		
		//compare accessible nodes - accessibility must be same for both directions
		//we have already checked for mutual accessibility of holder1 <-> holder2, remove it
		set1.remove(holder2.getNodeId());
		set2.remove(holder1.getNodeId());
		
		if (!set1.equals(set2)) {
			return false;
		}		
		
		
		//same for sync accessibility
		set1 = holder1.getSyncAccessibleNodes();
		set2 = holder2.getSyncAccessibleNodes();
		
		if (!set1.contains(holder2.getNodeId()) || !set2.contains(holder1.getNodeId())) {
			return false;
		}
		
		set1.remove(holder2.getNodeId());
		set2.remove(holder1.getNodeId());
		
		if (!set1.equals(set2)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Convenience logging wrapper - we do not want to waste CPU time by creating unnecessary debug messages
	 * @param str message to be logged
	 */
	private void logDebug(String str) {
		if (LOG.isDebugEnabled())
			LOG.debug(str);
	}

	/**
	 * Get autoresume reset time in milliseconds.
	 * 
	 * @return reset time in milliseconds
	 * 
	 * @see #RESET_AUTORESUME_COUNT_INTERVAL_PROPERTY
	 */
	private long getAutoresumeResetMillis() {
		return TimeUnit.MINUTES.toMillis(configuration.getLongProperty(RESET_AUTORESUME_COUNT_INTERVAL_PROPERTY));
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setCloverVersionInfo(CloverVersionInfo cloverVersionInfo) {
		this.cloverVersionInfo = cloverVersionInfo;
	}

	@Resource
	@SuppressFBWarnings("IS2_INCONSISTENT_SYNC")
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		clusterInfoGatherer.setNodeStatusManager(this);
	}

	@Resource
	public void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}

	@Resource
	public void setMainDataSource(RetryDataSource mainDataSource) {
		this.mainDataSource = mainDataSource;
	}

	@Resource
	public void setTempSpaceManager(TempSpaceManager tempSpaceManager) {
		this.tempSpaceManager = tempSpaceManager;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	@Resource(name = "threadPool")
	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

}
