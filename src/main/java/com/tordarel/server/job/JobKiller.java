/*
 * Aborts running jobs selected by run id, by run record, by filter or by node. A job on this node
 * is removed from the job queue, aborted by the first registered kill strategy that accepts its
 * record, and the environments of the records aborted are released from the job manager. Jobs
 * owned by other cluster nodes are aborted through the cluster proxy, and the returned records are
 * also released here. Calls spanning several nodes merge the aborted run records and messages into
 * one response. Incoming run and job-filter cluster events are handled as local aborts under the
 * system user.
 */
package com.tordarel.server.job;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.event.JobFilterClusterEvent;
import com.tordarel.server.cluster.event.RunClusterEvent;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.facade.api.commands.JobFilter;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.job.queue.JobQueue;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.util.LogUtils;

/**
 * Aborts (kills) running jobs on the local node and on the other cluster nodes.
 */
public class JobKiller implements ServerEventListener {

	private static Logger log = Logger.getLogger(JobKiller.class);
	
	public static final String JOB_KILLER_NAME = "jobKiller";
	
	private ClusterInfoGatherer clusterInfoGatherer;
	/**
	 * Registry of the jobs currently running on this node, iterated by killLocalJobs.
	 */
	private JobRegistry localExecutionManager;
	/**
	 * Used to look up run records by id and to release execution environments of aborted jobs.
	 */
	private JobManager executionManager;
	private ClusterProxy clusterProxy;
	private SecurityService security;
	private PersistenceService persistenceService;
	protected JobQueue jobQueue;

	/**
	 * Order matters: findKillStrategy returns the first entry that accepts the record.
	 */
	private List<LocalJobKillStrategy> registeredStrategies;
	
	
	/**
	 * Restricts notifications to the two cluster event types that notifyListener handles.
	 */
	private NotificationFilter notificationFilter = new NotificationFilter() {
		@Override
		public boolean canNotify(IServerEvent entity) {
			return entity instanceof RunClusterEvent ||
					entity instanceof JobFilterClusterEvent;
		}
	};
	
	
	@Deprecated
	public Response<List<RunRecord>> killJob(User user, long runId, boolean force) {
		// if the run record is known, delegate to the record-based variant
		RunRecord record = executionManager.tryToFindRunRecord(runId);
		if (record != null) {
			return killJob(user, record, force);
		}
		
		Response<List<RunRecord>> compositeResponse = new Response<List<RunRecord>>();
		compositeResponse.setBean(new ArrayList<RunRecord>());
		
		// Only a cluster can hold the run on another node; a standalone server that does not know
		// the run just reports it as not running.
		if (clusterInfoGatherer.isClusterEnabled()) {
			for (NodeInfo eachNode : clusterInfoGatherer.getNodesInfoList()) {
				// Remote nodes are reached through the proxy. This node is handled directly, and a run
				// unknown here is skipped.
				if (!clusterInfoGatherer.getNodeId().equals(eachNode.getNodeId())) {
					try {
						// Each remote node is asked to abort the run; records it reports as
						// aborted are also released from this node's environments.
						Response<List<RunRecord>> response = clusterProxy.killLocalJob(eachNode.getNodeId(), runId, force);
						if (log.isDebugEnabled()) 
							log.debug("Killed: " + response);
						// remove records that were aborted from the node's execution environments
						for (RunRecord abortedRecord : response.getBean()) {
							executionManager.releaseEnvironment(abortedRecord.getId());
						}
						compositeResponse.addMessages(response);
						compositeResponse.getBean().addAll(response.getBean());
					} catch (Exception e) {
						String msg = "Error aborting job #" + runId + " on node: " + eachNode.getNodeId() + ", user: " + user;
						log.error(msg);						
						compositeResponse.addMessage(Message.createTextMsg(Response.MessageType.error, msg, e));
					}
				} else {
					try {
						Response<List<RunRecord>> response = killLocalJob(user, runId, force);
						compositeResponse.addMessages(response);
						compositeResponse.getBean().addAll(response.getBean());
					} catch (RunRecordNotFoundException e) {
						if (log.isDebugEnabled())
							log.debug("Job #" + runId + " is not known on this node");
					}
				}
			}
		} else {
			compositeResponse.addMessage(Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_IS_NOT_RUNNING").addParam(runId));
			compositeResponse.addMessage(Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_RUN_RECORD_IS_NOT_PERSISTENT"));
		}
		
		// If no run record was aborted, check if we can load one from persistence
		if (compositeResponse.getBean().isEmpty()) {
			// This lets the caller still receive the run's last known state even though nothing
			// was aborted.
			record = persistenceService.findRunRecordByRunId(runId);
			if (record != null) {
				compositeResponse.getBean().add(record);
			}
		}

		return compositeResponse;
	}
	
	/**
	 * Checks execute permission on the record's sandbox first, then aborts on the record's own
	 * node: remotely when clustered and owned by another node, otherwise locally.
	 */
	public Response<List<RunRecord>> killJob(User user, RunRecord record, boolean force) {
		security.checkSandboxPermission(SandboxPermission.PermissionType.execute, user, record.getSandbox());
		
		Response<List<RunRecord>> response = null;
		if (clusterInfoGatherer.isClusterEnabled() && !clusterInfoGatherer.getNodeId().equals(record.getNodeId())) {
			if (log.isDebugEnabled()) {
				log.debug("Run record node ID: " + record.getNodeId());
				log.debug("Run record: #" + record.getId() + " " + record.getStatus());				
			}
			response = clusterProxy.killLocalJob(record.getNodeId(), record.getId(), force);
			if (log.isDebugEnabled()) {
				log.debug("Remote abort list:");
				for (RunRecord r : response.getBean()) {
					log.debug("\tRun record: #" + r.getId() + " " + r.getStatus());
				}
			}
			// remove records that were aborted from the node's execution environments
			for (RunRecord abortedRecord : response.getBean()) {
				// Here the record returned by the remote node is passed along with its id when
				// releasing.
				executionManager.releaseEnvironment(abortedRecord.getId(), abortedRecord);
			}
			
		} else {
			if (log.isDebugEnabled()) {
				log.debug("User ID: " + user.getId());
				log.debug("Run record: #" + record.getId() + " " + record.getStatus());								
			}
			response = killLocalJob(user, record.getId(), force);
			if (log.isDebugEnabled()) {
				log.debug("Local abort list:");
				for (RunRecord r : response.getBean()) {
					log.debug("\tRun record: #" + r.getId() + " " + r.getStatus());
				}
			}
		}
		return response;
	}
	
	/**
	 * Aborts matching jobs on this node first, then on each other valid cluster node; a remote
	 * failure is only logged and leaves no message in the response.
	 */
	public Response<List<RunRecord>> killJobs(User user, JobFilter filter, boolean force) {
		Response<List<RunRecord>> compositeResponse = new Response<List<RunRecord>>();
		compositeResponse.setBean(new ArrayList<RunRecord>());
		
		// local node
		Response<List<RunRecord>> response = killLocalJobs(user, filter, force);
		compositeResponse.addMessages(response);
		compositeResponse.getBean().addAll(response.getBean());
		
		if (clusterInfoGatherer.isClusterEnabled()) {
			for (NodeInfo eachNode : clusterInfoGatherer.getNodesInfoList()) {
				// Nodes marked invalid and this node, already handled above, are skipped.
				if (eachNode.isInvalidNode() || clusterInfoGatherer.getNodeId().equals(eachNode.getNodeId()))
					continue;
				
				try {
					Response<List<RunRecord>> response2 = clusterProxy.killLocalJobs(eachNode.getNodeId(), user, filter, force);

					// remove records that were aborted from the node's execution environments
					for (RunRecord abortedRecord : response2.getBean()) {
						executionManager.releaseEnvironment(abortedRecord.getId(), abortedRecord);
					}
					
					compositeResponse.addMessages(response2);
					compositeResponse.getBean().addAll(response2.getBean());
				} catch (Exception e) {
					log.error("Could not abort jobs on node: " + eachNode.getNodeId() + ", user: " + user);
				}
			}
		}
		return compositeResponse;
	}
	
	/**
	 * A null filter matches every job, so this aborts all jobs on all reachable nodes.
	 */
	public Response<List<RunRecord>> killJobs(User user, boolean force) {
		return killJobs(user, null, force);
	}

	/**
	 * Aborts all jobs on one node; any failure yields an empty list with an error message instead
	 * of an exception.
	 */
	public Response<List<RunRecord>> killJobsOnNode(User user, String nodeId, boolean force) {
		try {
			if (clusterInfoGatherer.getNodeId().equals(nodeId)) {
				return killLocalJobs(user, null, force);
			}
			return clusterProxy.killLocalJobs(nodeId, user, null, force);
		} catch (Exception e) {
			log.error("Could not abort jobs on node '" + nodeId + "'", e);
			Response<List<RunRecord>> response = new Response<List<RunRecord>>(new ArrayList<RunRecord>());
			response.addMessage(Message.createTextMsg(Response.MessageType.error, "Cannot abort jobs on node '" + nodeId + "'"));
			return response;
		}
	}
	
	/**
	 * Walks the jobs registered on this node, aborting each one the filter matches; a failure on
	 * one job is logged and the loop moves on to the next.
	 */
	public Response<List<RunRecord>> killLocalJobs(User user, JobFilter filter, boolean force) {
		Response<List<RunRecord>> compositeResponse = new Response<List<RunRecord>>();
		compositeResponse.setBean(new ArrayList<RunRecord>());
		
		for (IRuntimeEnvironment envi : localExecutionManager.getRunningLocalJobsUnmodifiable().values()) {
			try {
				// Tags log output with the job's run id; the finally block clears it for each job.
				LogUtils.putRunId(envi.getRunRecord().getId());
								
				if (matchesFilter(filter, envi)) {
					
					if (localExecutionManager.getRunningLocalJobsUnmodifiable().get(envi.getRunRecord().getId()) != null) { // finished in meantime?
						// Going through killJob re-checks sandbox permission per job and routes
						// the abort by the record's node id.
						Response<List<RunRecord>> response = killJob(user, envi.getRunRecord(), force);
						compositeResponse.addMessages(response);
						// Null beans from a kill are skipped rather than merged.
						if (response.getBean() != null) {
							compositeResponse.getBean().addAll(response.getBean());
						}
					}
				}
				
			} catch (Exception e) {
				// catch exception to continue with the other jobs
				log.error("Could not abort job #" + envi.getRunRecord().getId(), e);
			} finally {
				LogUtils.removeRunId();
			}
		}
		
		return compositeResponse;
	}
	
	/**
	 * Criteria are tried in a fixed precedence: run id, then execution group, then sandbox code
	 * and job file. A criterion that is set but does not match returns false without trying the
	 * later ones. Example: a filter with only sandbox code "S" matches every job in sandbox "S"
	 * whatever its job file.
	 */
	private boolean matchesFilter(JobFilter filter, IRuntimeEnvironment envi) {
		if (filter == null)
			return true;
		
		if (filter.getRunId() != null) {
			if (filter.getRunId().longValue() == envi.getRunRecord().getId())
				return true;
			
		} else if (!StringUtils.isEmpty(filter.getExecutionGroup())) {
			if (filter.getExecutionGroup().equals(envi.getRunRecord().getExecutionGroup()))
				return true;
			
		} else if (StringUtils.isEmpty(filter.getSandboxCode()) && StringUtils.isEmpty(filter.getJobFile())) {
			
			log.error("Cannot abort jobs, no filter specified");
			// A non-null filter with none of the criteria set is rejected instead of matching
			// every job.
			throw new CloverServerException("Cannot abort jobs, no filter specified");
			
		} else {
			String sandboxCode = filter.getSandboxCode();
			String jobFile = filter.getJobFile();
			// A null sandbox code or job file acts as a wildcard for that part.
			if ((filter.getSandboxCode() == null || sandboxCode.equals(envi.getSandbox().getCode())) 
					&& (jobFile == null || jobFile.equals(envi.getRunRecord().getJobFile()))) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Aborts one run on this node: it throws RunRecordNotFoundException for unknown runs, removes
	 * the job from the queue before the strategy acts, and releases every record the strategy
	 * reports as aborted.
	 */
	public Response<List<RunRecord>> killLocalJob(User user, long runId, boolean force) {
		RunRecord record = executionManager.tryToFindRunRecord(runId);
		
		if (record == null) {
			throw new RunRecordNotFoundException(runId);
		}
		
		// Removing it from the queue first means a job still waiting there is not started after
		// the abort.
		jobQueue.removeJob(record);
		
		LocalJobKillStrategy strategy = findKillStrategy(record);
		if (log.isDebugEnabled()) log.debug("Using abort strategy: " + strategy);
		Response<List<RunRecord>> response = strategy.killLocalJob(user, runId, force);
		// remove records that were aborted from the node's execution environments
		for (RunRecord aRecord : response.getBean()) {
			executionManager.releaseEnvironment(aRecord.getId());
		}
		
		return response;
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return notificationFilter;
	}

	/**
	 * A run event becomes a single local abort with the event's force flag; a filter event becomes
	 * killLocalJobs, with the event's include-children flag passed as the force argument.
	 */
	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof RunClusterEvent) {
			RunClusterEvent clusterEvent = (RunClusterEvent)event;
			killLocalJob(security.getSystemUser(), clusterEvent.getRunId(), clusterEvent.isForced());
			
		} else if (event instanceof JobFilterClusterEvent) {
			JobFilterClusterEvent clusterEvent = (JobFilterClusterEvent)event;
			killLocalJobs(security.getSystemUser(), clusterEvent.getFilter(), clusterEvent.isIncludeChildren());
			
		}
	}
	
	/**
	 * Scans in list order and returns the first match; it never returns null but throws when no
	 * strategy applies.
	 */
	private LocalJobKillStrategy findKillStrategy(RunRecord record) {
		for (LocalJobKillStrategy eachStrategy : registeredStrategies) {
			if (eachStrategy.isApplicableForRequest(record)) {
				return eachStrategy;
			}
		}
		// this is severe server error
		throw new CloverServerException("No suitable killing strategy for request: " + record);
	}
	
	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}
	
	/**
	 * The list is used as given; its order decides which kill strategy is picked first.
	 */
	public void setRegisteredStrategies(List<LocalJobKillStrategy> registeredStrategies) {
		this.registeredStrategies = registeredStrategies;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}
	
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}
	
	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setJobQueue(JobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}
}
