/*
 * Keeps this node's in-memory registry of job runtime environments, keyed by run id, in three
 * sets: starting, running and recently finished (done). Engine JMX notifications enter through
 * handleJMXNotification and go to per-type handlers. These handlers update the job's run record,
 * fire server events and submit environment release to the thread pool. Events from other cluster
 * nodes enter through updateRunningJobs and are applied by updateFromCluster. addRunningJob,
 * removeRunningJob, removeDoneJob and updateFromCluster are serialized per run id by a token lock,
 * and each move to done marks the id in a timed released set so later registrations and cluster
 * updates for it are ignored. Graph helpers (dictionary, parameters, metadata propagation) and a
 * JNDI tree lookup sit beside the registry.
 */
package com.tordarel.server.execution;

import com.tordarel.commons.collections.TemporaryContainer;
import com.tordarel.commons.utils.TokenLock;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.ServerAuthorityProxy;
import com.tordarel.server.authority.TrackingFactory;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.commons.concurrent.JobReleaseTask;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.misc.IExecutionVisitor;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.resp.NodeInfo;
import com.tordarel.server.job.AbstractLifeCycleStrategy.Mark;
import com.tordarel.server.job.JobKiller;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.RuntimeEnvironmentCore;
import com.tordarel.server.job.parallel.NodeDelegate;
import com.tordarel.server.persistent.JobParameter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.GraphErrorDetailFactory;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.commons.api.JobAbortedException;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;
import com.tordarel.server.worker.commons.facade.api.resp.JndiNode;
import com.tordarel.server.worker.commons.jndi.JndiHelper;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.runtime.WorkerThreadManager;
import com.tordarel.server.worker.errors.WorkerShutdownException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.management.Notification;
import javax.management.NotificationListener;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.GraphConfigurationException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.GraphParameter;
import org.jetel.graph.GraphParameters;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.modelview.impl.MetadataPropagationResult;
import org.jetel.graph.runtime.EngineThreadManager;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.JMXNotificationMessage;
import org.jetel.graph.runtime.PhaseFinishedJMXNotificationData;
import org.jetel.graph.runtime.jmx.GraphErrorDetail;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.jobconfig.PropertyKey;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.LogUtils;
import org.springframework.core.task.TaskExecutor;

/**
 * Helper class for managing list of jobs. There is a list of all running
 * and recently executed jobs.
 * 
 */
public class JobRegistry {
	
	public static final String LOCAL_EXECUTION_MANAGER = "localExecutionManager";
	/**
	 * Message keys put into error responses by fetchJndiTree: no running worker for
	 * WorkerShutdownException, worker error for any other runtime exception, and no worker manager
	 * when workerManager is null.
	 */
	public static final String NO_RUNNING_WORKER_MSG = "MSG_JNDI_NO_RUNNING_WORKER";
	public static final String WORKER_ERROR_MSG = "MSG_JNDI_ERROR_WORKER";
	public static final String NO_WORKER_MANAGER_MSG = "MSG_JNDI_NO_WORKER_MANAGER";

	public static final String CONFIG_ERROR_WORKER_MSG = "MSG_CONFIG_ERROR_WORKER";

	/**
	 * Longest single wait, in milliseconds, between re-checks in waitForJobRegistration; the wait
	 * ends earlier when registrationLock is notified.
	 */
	public final static long POLL_INTERVAL_MS = 200;
	/**
	 * Timeout passed to the releasedJobs container: 30 minutes, i.e. 1,800,000 ms.
	 */
	private static final long CLEANUP_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
		
	private static final Logger LOG = Logger.getLogger(JobRegistry.class);
	
	private ClusterInfoGatherer clusterInfoGatherer;
	private ExecutionHelper executionHelper;
	private JobManager jobExecutionManager;
	private JobConfigService graphConfigManager;
	private JobKiller jobKiller;
	private SecurityService security;
	private ServerEventCreator eventCreator;
	private RunRecordManager runRecordHelper;
	private WorkerManager workerManager;
	private JndiHelper jndiHelper;
	private TaskExecutor taskExecutor;
	private TransformationGraphLoader transformationGraphManager;
	
	/**
	 * Created lazily by getThreadManager and freed by releaseAll; both touch it only while holding
	 * threadManagerLock.
	 */
	private EngineThreadManager engineThreadManager;
	private final Object threadManagerLock = new Object();
	/**
	 * Environments of jobs registered here and not yet moved to done. The map is concurrent, so
	 * collectRunningJobs and findEnvironment read it without taking jobLocks.
	 */
	private final Map<Long, IRuntimeEnvironment> runningEnvironments = new ConcurrentHashMap<Long, IRuntimeEnvironment>();
	/**
	 * Run ids flagged before their environment exists; cleared by removeStartingJob,
	 * removeRunningJob and removeDoneJob.
	 */
	private final Set<Long> startingJobIds = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
	/**
	 * Environments of finished jobs. Filled by removeRunningJob and by updateFromCluster for jobs
	 * another node reports as already stopped; entries leave one id at a time through
	 * removeDoneJob.
	 */
	private final Map<Long, IRuntimeEnvironment> doneEnvironments = new ConcurrentHashMap<Long, IRuntimeEnvironment>();
	
	//marks jobs which are being or have been released, blocks further cluster job status updates
	private final TemporaryContainer<Long, Boolean> releasedJobs = new TemporaryContainer<Long, Boolean>(CLEANUP_TIMEOUT);
	
	//token lock mechanism for cluster job status updating
	private final TokenLock<Long> jobLocks = new TokenLock<Long>();
	//binary semaphore for job startup process
	private final Object registrationLock = new Object();

	/**
	 * fetch the JNDI sub-tree
	 * 
	 * @param jndiPath
	 * @return response with the JNDI sub-tree or an error message
	 */
	public Response<JndiNode> fetchJndiTree(String jndiPath, Sandbox sandbox, String graphId, boolean sandboxMayBeMissing) {
        // Without a worker manager neither branch can be chosen, so an error response is returned
        // instead of throwing.
        if (workerManager == null) {
            Response<JndiNode> response = new Response<JndiNode>();
            response.addMessage(Message.createKeyMsg(MessageType.error, NO_WORKER_MANAGER_MSG));
            return response;
            
        }
        
        // Local execution is the default when workers are disabled. Otherwise the per-graph
        // worker_execution property decides: false switches to local, and true or null keeps the
        // worker path.
        boolean localExecution = !workerManager.isWorkerEnabled();
        
        if (!localExecution) {
        	Boolean value = (Boolean) graphConfigManager.getPropertyValue(PropertyKey.worker_execution, sandbox.getCode(), graphId, true).getValue();
        	if (value != null) {
        		localExecution = !value;
        	}
        }
        
        if (localExecution) {
        	// The local lookup is given an empty Properties object as its environment.
        	return jndiHelper.fetchJndiTree(new Properties(), jndiPath, sandboxMayBeMissing);
        }

        // Worker failures become error responses rather than exceptions. Only
        // WorkerShutdownException and other runtime exceptions are caught.
        try {
			return workerManager.getLocalWorkerApi().fetchJndiTree(jndiPath, sandboxMayBeMissing);
        } catch (WorkerShutdownException e) {
            Response<JndiNode> response = new Response<JndiNode>();
            response.addMessage(Message.createKeyMsg(MessageType.error, NO_RUNNING_WORKER_MSG));
            return response;
		} catch (RuntimeException e) {
            Response<JndiNode> response = new Response<JndiNode>();
            response.addMessage(Message.createKeyMsg(MessageType.error, WORKER_ERROR_MSG));
            return response;
		}
	}
	
	/**
	 * Returns dictionary entry names with their type.
	 * @param sandbox
	 * @param graphId
	 * @return map of entry name to its type id
	 */
	public Map<String, String> getGraphDictionaryEntryTypes(Sandbox sandbox, String graphId) throws XMLConfigurationException, GraphConfigurationException, ComponentNotReadyException {
		// Loads the graph interface under a fresh runtime context and maps each dictionary key to
		// its type id. The graph is freed in finally even when loading fails, in which case graph
		// is still null. A graph without a dictionary gives an empty map.
		Map<String, String> entries = new HashMap<String, String>();
		GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, graphId);
		TransformationGraph graph = null;
		try {
			graph = transformationGraphManager.loadGraphInterface(sandbox, graphId, context);
			Dictionary dict = graph.getDictionary();
			if (dict != null) {
				for (String key : dict.getKeys()) {
					entries.put(key, dict.getType(key).getTypeId());
				}
			}
		} finally {
			transformationGraphManager.freeGraph(graph);
		}
		return entries;

	}
	
	/**
	 * Same load-and-free pattern as getGraphDictionaryEntryTypes. It keeps only keys whose
	 * dictionary entry is marked as input, in the dictionary's key order.
	 */
	public List<String> getGraphDictionaryInputs(Sandbox sandbox, String graphId) throws XMLConfigurationException, GraphConfigurationException, ComponentNotReadyException {
		List<String> inputs = new LinkedList<String>();
		GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, graphId);
		TransformationGraph graph = null;
		try {
			graph = transformationGraphManager.loadGraphInterface(sandbox, graphId, context);
			Dictionary dict = graph.getDictionary();
			if (dict != null) {
				for (String key : dict.getKeys()) {
					if (dict.getEntry(key).isInput()) {
						inputs.add(key);
					}
				}
			}
		} finally {
			transformationGraphManager.freeGraph(graph);
		}
		return inputs;
	}
	
	/**
	 * Converts the graph's parameters into JobParameter beans, leaving out any name in
	 * ExecutionHelper.RESERVED_PROPERTY_NAMES. The list is built before the finally block frees
	 * the graph.
	 */
	public List<JobParameter> getGraphParameters(Sandbox sandbox, String graphId) throws XMLConfigurationException, GraphConfigurationException {
		GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, graphId);
		TransformationGraph graph = null;
		try {
			graph = transformationGraphManager.loadGraphInterface(sandbox, graphId, context);
			GraphParameters graphParams = graph.getGraphParameters();
			
			List<JobParameter> parameters = new ArrayList<JobParameter>();
			for (GraphParameter param : graphParams.getAllGraphParameters()) {
				if (!ExecutionHelper.RESERVED_PROPERTY_NAMES.contains(param.getName())) {
					parameters.add(new JobParameter(param.getName(), param.getValue(), param.isSecure(), param.isPublic(), param.isRequired(), param.getDescription(), param.getLabel()));
				}
			}
			 
			return parameters;
		} finally {
			transformationGraphManager.freeGraph(graph);
		}
	}
	
	/**
	 * Lazily creates a single WorkerThreadManager. The lock makes concurrent first calls share one
	 * instance and keeps creation from interleaving with releaseAll.
	 */
	public EngineThreadManager getThreadManager() {
		synchronized (threadManagerLock) {
			if (this.engineThreadManager == null) {
				this.engineThreadManager = new WorkerThreadManager();
			}
			return this.engineThreadManager;
		}
	}
	
	/**
	 * Entry point for engine notifications. User data that is not a JMXNotificationMessage throws
	 * IllegalArgumentException before any state is touched. The message's run id is put into the
	 * logging context while handling runs. The finally block restores the previous value, so the
	 * calling thread keeps its own context.
	 */
	public void handleJMXNotification(Notification notif, Object handback) {
		if (!(notif.getUserData() instanceof JMXNotificationMessage))
			throw new IllegalArgumentException("Missing JMXNotificationMessage");
		JMXNotificationMessage not = (JMXNotificationMessage) notif.getUserData();
		Object prevRunId = LogUtils.getRunId();
		Long runId = not.getRunId();
		LogUtils.putRunId(runId);
		try {
			if (LOG.isTraceEnabled()) {
				if ("clover.tracking.updated".equals(notif.getType())) {
					LOG.trace("handleNotificationUpdate;"
							+ " sNum:" + notif.getSequenceNumber()
							+ " type:" + notif.getType()
							+ " source:" + notif.getSource()
							+ " message:" + notif.getMessage()
							+ " handback:" + handback);
				} else {
					LOG.trace("handleNotification;      "
							+ " sNum:" + notif.getSequenceNumber()
							+ " type:" + notif.getType()
							+ " source:" + notif.getSource()
							+ " message:" + notif.getMessage()
							+ " handback:" + handback);
				}
			}
			// Only jobs in the running map are dispatched, and each one is touched before the type
			// switch. Finished, error and aborted notifications all go to onGraphFinished. Any
			// other type passes through the switch with no effect.
			IRuntimeEnvironment delegate = runningEnvironments.get(runId);
			if (delegate != null) {
				if (!(delegate instanceof TransformationJob)) {
					throw new CloverServerException("Unexpected type of runtime environment: " + delegate);
				}
				TransformationJob job = (TransformationJob) delegate;
				job.touch();
				switch (notif.getType()) {
					case "clover.graph.started":
						onGraphStarted(not, job);
						break;
					case "clover.phase.finished":
						onPhaseFinished(not, job);
						break;
					case "clover.tracking.updated":
						onTrackingUpdated(not, notif, job);
						break;
					case "clover.init.error":
						onInitError(not, job);
						break;
					case "clover.graph.finished":
					case "clover.graph.error":
					case "clover.graph.aborted":
						onGraphFinished(not, job);
						break;
				}
			} else {
				// The run id is cleared from the logging context before logging about a job that
				// is not registered here.
				LogUtils.removeRunId();
				switch (notif.getType()) {
					case "clover.tracking.updated":
						LOG.warn("Tracking: job runtime environment #"+runId+" not found, notification ignored");
						break;
					// For an unregistered job, an init error whose root cause is a
					// JobAbortedException is logged at info. Other causes are logged at error,
					// except a cause that is itself an InterruptedException, which is not logged.
					// Non-Throwable user data is ignored.
					case "clover.init.error":
						if (not.getUserData() instanceof Throwable) {
							Throwable cause = (Throwable) not.getUserData();
							Throwable rca = ExceptionUtils.getRootCause(cause);
							if (ExceptionUtils.instanceOf(rca, JobAbortedException.class)) {
								// job was probably aborted in the meantime - no real error
								LOG.info(String.format("Job #%s has been probably aborted", runId), cause);
							} else if (!(cause instanceof InterruptedException)) {
								LOG.error("Job runtime environment #"+runId+" not found", cause);
							}
						}
						break;
					default:
						if (LOG.isTraceEnabled()) {
							LOG.trace("Job runtime environment #"+runId+" not found in running jobs. Notification #"+notif.getSequenceNumber()+" "+ notif.getType()+" ignored");
						}
						break;
				}
			}
		} catch (Exception e) {
			// Any handler exception, including the CloverServerException for a
			// non-TransformationJob environment or a failed cast of user data, is logged here and
			// not propagated to the notification sender.
			LOG.error("Unhandled job notification listener error", e);
		} finally {
			LogUtils.removeRunId(prevRunId);
		}
	}
	
	
	/**
	 * Adapts handleJMXNotification to the JMX listener interface; the handback object is passed
	 * through unchanged.
	 */
	public NotificationListener createJMXNotificationListener() {
		return new NotificationListener() {
			@Override
			public void handleNotification(Notification notification, Object handback) {
				JobRegistry.this.handleJMXNotification(notification, handback);
			}

		};
	}
	
	/**
	 * The three public views include hidden executions (includeSpecial true). Each returns a
	 * read-only wrapper over a newly built LinkedHashMap, so later registry changes do not show in
	 * it.
	 */
	public Map<Long, IRuntimeEnvironment> getDoneJobsUnmodifiable() {
		return Collections.unmodifiableMap(collectDoneJobs(false, true));
	}
	
	public Map<Long, IRuntimeEnvironment> getRunningJobsUnmodifiable() {
		return Collections.unmodifiableMap(collectRunningJobs(false, true));
	}

	public Map<Long, IRuntimeEnvironment> getRunningLocalJobsUnmodifiable() {
		return Collections.unmodifiableMap(collectRunningJobs(true, true));
	}
	
	/**
	 * Copies matching done environments into a new map. An environment is kept when includeSpecial
	 * is true, when it has no command, or when its command is not a hidden execution. With
	 * localOnly, its run record's node id must also equal this node's id. For example,
	 * localOnly=true and includeSpecial=false drop hidden runs and runs owned by other nodes.
	 */
	private Map<Long, IRuntimeEnvironment> collectDoneJobs(boolean localOnly, boolean includeSpecial) {
		Map<Long, IRuntimeEnvironment> result = new LinkedHashMap<Long, IRuntimeEnvironment>(doneEnvironments.size());
		for (Entry<Long, IRuntimeEnvironment> entry : doneEnvironments.entrySet()) {
			IRuntimeEnvironment env = entry.getValue();
			if (includeSpecial || env.getJobExecutionCommand() == null || !env.getJobExecutionCommand().isHiddenExecution()) {
				if (localOnly) {
					if (clusterInfoGatherer.getNodeId().equals(env.getRunRecord().getNodeId())) {
						result.put(entry.getKey(), env);
					}
				} else {
					result.put(entry.getKey(), env);
				}
			}
		}
		return result;
	}

	/**
	 * Applies the same filter as collectDoneJobs to the running map. It also logs a warning for
	 * each kept environment that has no command.
	 */
	private Map<Long, IRuntimeEnvironment> collectRunningJobs(boolean localOnly, boolean includeSpecial) {
		Map<Long, IRuntimeEnvironment> result = new LinkedHashMap<Long, IRuntimeEnvironment>(runningEnvironments.size());
		for (Entry<Long, IRuntimeEnvironment> entry : runningEnvironments.entrySet()) {
			IRuntimeEnvironment env = entry.getValue();
			if (includeSpecial || env.getJobExecutionCommand() == null || !env.getJobExecutionCommand().isHiddenExecution()) {
				if (env.getJobExecutionCommand() == null) {
					LOG.warn("No command in evironment: " + env);
				}
				if (localOnly) {
					if (clusterInfoGatherer.getNodeId().equals(env.getRunRecord().getNodeId())) {
						result.put(entry.getKey(), env);
					}
				} else {
					result.put(entry.getKey(), env);
				}
			}
		}
		return result;
	}

	/**
	 * Registers an environment under its run record id while holding that id's token lock, so it
	 * cannot interleave with removeRunningJob, removeDoneJob or updateFromCluster for the same id.
	 * Ids already done or marked released are silently skipped, which keeps a late registration
	 * from bringing a finished job back.
	 */
	public void addRunningJob(IRuntimeEnvironment environment) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Running jobs before: " + runningEnvironments);
		}
		final long runId = environment.getRunRecord().getId();
		try {
			jobLocks.lock(runId);
			
			if (doneEnvironments.containsKey(runId)) {
				return;
			}
			if (releasedJobs.containsKey(runId)) {
				return;
			}
			if (!runningEnvironments.containsKey(runId)) {
				// The put happens under registrationLock and is followed by notifyAll. This makes
				// threads in waitForJobRegistration re-check at once instead of waiting out their
				// poll interval.
				synchronized (registrationLock) {
					runningEnvironments.put(runId, environment);
					registrationLock.notifyAll();
				}
			} else {
				//already registered
				//check that the same environment has been registered 
				IRuntimeEnvironment oldEnvironment = runningEnvironments.get(runId);
				// The first registration wins; a later environment for the same id is only logged
				// and never replaces it.
				if (oldEnvironment != null) {
					LOG.info("Different runtime delegate registered before: \n" + oldEnvironment + " \n ignored: " + environment);
				}
			}
		} catch (InterruptedException e) {
			// Interruption while waiting for the lock is rethrown as an unchecked
			// CloverServerException; the finally block still calls safeUnlock.
			throw new CloverServerException("Interrupted while awaiting job lock for #"+runId, e);
		} finally {
			jobLocks.safeUnlock(runId);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Running jobs after : " + runningEnvironments);
		}
	}
	
	/**
	 * Moves a job from running to done under its token lock, clears its starting flag and marks
	 * the id as released. A job whose record is not in a stop status or lacks a stop time is still
	 * moved, but an error with a fresh stack trace is logged. Returns the moved environment, or
	 * null if the id was not running.
	 */
	public IRuntimeEnvironment removeRunningJob(Long runId) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Removing job from list of managed: " + runId);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Running jobs before: " + runningEnvironments);
		}
		IRuntimeEnvironment delegate = null;
		try {
			jobLocks.lock(runId);
			startingJobIds.remove(runId);
			
			delegate = runningEnvironments.get(runId);
			if (delegate != null) {
				if (!delegate.getRunRecord().getStatus().isStop() || delegate.getRunRecord().getStopTime() == null) {
					LOG.error("Adding a still running job to done jobs: " + delegate, new RuntimeException());
				}
				// The done entry is added before the running entry is removed. A concurrent
				// findEnvironment therefore always finds the job in one of the two maps during the
				// move.
				doneEnvironments.put(runId, delegate);
				runningEnvironments.remove(runId);
				releasedJobs.put(runId, Boolean.TRUE);
			}
		} catch (InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting job lock for #"+runId, e);
		} finally {
			jobLocks.safeUnlock(runId);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Running jobs after : " + runningEnvironments);
		}
		return delegate;
	}
	
	
	/**
	 * Drops a done job for good under its token lock. The id is marked released so cluster events
	 * arriving afterwards cannot register it again. An unknown id only logs a warning and returns
	 * null.
	 */
	public IRuntimeEnvironment removeDoneJob(Long runId) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Removing job from list of done jobs: " + runId);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Done jobs before: " + doneEnvironments);
		}
		IRuntimeEnvironment delegate = null;
		try {
			jobLocks.lock(runId);
			startingJobIds.remove(runId);
			
			delegate = doneEnvironments.remove(runId);
			if (delegate != null) {
				releasedJobs.put(runId, Boolean.TRUE);
			} else {
				LOG.warn("Requested to remove unknown done job #"+runId);
			}
		} catch (InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting job lock for #"+runId, e);
		} finally {
			jobLocks.safeUnlock(runId);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Done jobs after : " + doneEnvironments);
		}
		return delegate;
	}

	/**
	 * Unregisteres job from so called starting jobs. The job has finished starting (before going to execution queue).
	 * @param runId
	 */
	public void removeStartingJob(long runId) {
		startingJobIds.remove(runId);
	}

	/**
	 * Method just registeres job as being started before it has really allocated its resources - before going to queue.
	 * @param runId
	 */
	public void addStartingJob(Long runId) {
		startingJobIds.add(runId);
	}

	/**
	 * True only between addStartingJob and the first of removeStartingJob, removeRunningJob or
	 * removeDoneJob for that id.
	 */
	public boolean isStartingJob(Long runId) {
		return startingJobIds.contains(runId);
	}

	/**
	 * get records of all running jobs (including ENQUEUED)
	 */
	public Map<Long, JobInfo> getRunningJobsInfo() {
		return getRunningLocalJobsInfo(false);
	}

	/**
	 * get records of all running jobs (including ENQUEUED) of this node.
	 */
	public Map<Long, JobInfo> getRunningLocalJobsInfo() {
		return getRunningLocalJobsInfo(true);
	}
	
	/**
	 * Maps run id to JobInfo for running jobs, excluding hidden executions; localOnly limits it to
	 * jobs whose run record names this node.
	 */
	public Map<Long, JobInfo> getRunningLocalJobsInfo(boolean localOnly) {
		Map<Long, IRuntimeEnvironment> environments = collectRunningJobs(localOnly, false);
		Map<Long, JobInfo> result = new LinkedHashMap<Long, JobInfo>(environments.size());
		for (Entry<Long, IRuntimeEnvironment> entry : environments.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getJobInfo());
		}
		return result;
	}
	
	/**
	 * get records of all recently finished jobs managed by this Clover instance.
	 */
	public Map<Long, JobInfo> getDoneJobsInfo() {
		// Same conversion for done jobs, over all nodes and without hidden executions.
		Map<Long, IRuntimeEnvironment> environments = collectDoneJobs(false, false);
		Map<Long, JobInfo> result = new LinkedHashMap<Long, JobInfo>(environments.size());
		for (Entry<Long, IRuntimeEnvironment> entry : environments.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getJobInfo());
		}
		return result;
	}
	
	/**
	 * Whether job with given <code>runId</code> is a graph executed 
	 * with <code>ctl_debug</code> parameter enabled. 
	 * @param runId
	 * @return true if CTL debugging is enabled for the job
	 */
	public boolean isCtlDebuggingJob(Long runId) {
		// Looks in running jobs first, then done jobs. Returns false for unknown ids, non-graph
		// commands and a null debug flag.
		IRuntimeEnvironment delegate = findEnvironment(runId);
		if (delegate != null && delegate.getJobExecutionCommand() instanceof GraphExecutionCommand) {
			GraphExecutionCommand command = (GraphExecutionCommand) delegate.getJobExecutionCommand();
			return Boolean.TRUE.equals(command.getCtlDebugEnabled());
		}
		return false;
	}
	
	/**
	 * Kills local jobs as the system user, then frees the shared thread manager if one was ever
	 * created. The method is synchronized on the registry itself, as is setJobKiller.
	 */
	public synchronized void releaseAll() {
		//kill all local jobs
		jobKiller.killLocalJobs(security.getSystemUser(), null, true);
		
		synchronized (threadManagerLock) {
			if (engineThreadManager != null) {
				engineThreadManager.freeNow();
			}
		}
	}
	
	public void injectStatusInfo(NodeInfo info) {
		// Running jobs
		Map<Long, JobInfo> runningJobsMap = getRunningLocalJobsInfo();
		info.setRunningJobsMap(runningJobsMap);
		// ENQUEUED jobs are counted separately and subtracted from the running figure. For
		// example, 5 local jobs with 2 enqueued report 2 enqueued and 3 running. toIntExact throws
		// if the count exceeds the int range.
		int enqueued = Math.toIntExact(runningJobsMap.values().stream().filter(job -> job.getStatus() == Result.ENQUEUED).count());
		info.setNumOfEnqueuedJobs(enqueued);
		info.setNumOfRunningJobs(runningJobsMap.size() - enqueued);
	}
	
	public void solveUnresolvedGraphs() {
		// The node id and the startup time of this node's current run are passed to
		// ExecutionHelper.
		String nodeId = clusterInfoGatherer.getNodeId();
		Date startupTime = clusterInfoGatherer.getNodeRun().getStartupTime();

		executionHelper.solveUnresolvedGraphs(nodeId, startupTime);
	}


	/**
	 * Only events from other nodes are applied; an event whose source name equals this node's id
	 * changes nothing.
	 */
	public void updateRunningJobs(JobClusterEvent clusterEvent) {
		if (Objects.equals(clusterEvent.getSourceName(), clusterInfoGatherer.getNodeId())) {
			//do not update local jobs
			return;
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Received cluster job event: "+clusterEvent);
			}
			JobServerEvent event = clusterEvent.getEvent();
			updateFromCluster(event.getRunId(), event.getRunRecord(), clusterEvent);
		}
	}

	/**
	 * Loads the graph from the given content rather than from the sandbox, with strict
	 * factorization off, setCalculateNoMetadata(true) and the user set on the context's authority
	 * proxy. Any failure, including a cast failure on the proxy, becomes an error message carrying
	 * the exception text. The graph is freed afterwards, and errors while freeing are only logged.
	 */
	public Response<MetadataPropagationResult> getMetadataPropagationResult(User user, Sandbox sandbox, String graphId, String graphContent) {
		TransformationGraph graph = null;
		Response<MetadataPropagationResult> response = new Response<MetadataPropagationResult>();
		try {
			GraphRuntimeContext context = executionHelper.createGraphRuntimeContext(sandbox, graphId);
			context.setStrictGraphFactorization(false);
			context.setCalculateNoMetadata(true);
			context.setStrictGraphFactorization(false);
			((ServerAuthorityProxy) context.getAuthorityProxy()).setUser(user);

			graph = transformationGraphManager.loadGraphFromContent(sandbox, graphId, context, graphContent);

			response.setBean(graph.getMetadataPropagationResult());
		} catch (Exception e) {
			response.addMessage(Message.createKeyMsg(MessageType.error, "MSG_METADATA_PROPAGATION_ERROR").addParam(ExceptionUtils.getMessage(e)));
		} finally {
			if (graph != null) {
				try {
					graph.free();
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
			}
		}

		return response;
	}

	/**
	 * Blocks until runId is among running jobs or its run record status is no longer N_A, and
	 * returns how much of the timeout is left. A timeout of zero or less means no limit
	 * (Long.MAX_VALUE). For example, a timeout of 1000 with registration seen at 300 ms returns
	 * about 700.
	 */
	public long waitForJobRegistration(long runId, long timeout) {
        long leftOverTimeout = timeout <= 0 ? Long.MAX_VALUE : timeout;
        StopWatch timeoutWatch = new StopWatch();
        timeoutWatch.start();
        
    	// The loop re-checks on each notifyAll from addRunningJob or updateFromCluster, and at
    	// least every POLL_INTERVAL_MS so that database status changes are also seen.
    	synchronized (registrationLock) {
    		//may be already done
    		while(!getRunningJobsUnmodifiable().containsKey(runId)) {
    			RunRecord runRecord = jobExecutionManager.tryToFindRunRecord(runId);
    			if (runRecord.getStatus() != Result.N_A) {
    				//already finished or waiting in the DB to be released
    				break;
    			}
                // The limit is checked only after each database lookup, so the actual wait can
                // exceed it by up to one poll interval plus lookup time.
                if (timeoutWatch.getTime() > leftOverTimeout) {
                    throw new TimeoutException("Waiting for job registration #" + runId + " expired after "
                            + timeout + " ms.");
                }
                try {
                	registrationLock.wait(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    throw new CloverServerException("Interrupted while awaiting job registration #" + runId, e);
                }
			}
		}
        // A second check follows the loop. If the whole budget is used up, for example the job is
        // found at 1000 ms of a 1000 ms timeout, TimeoutException is thrown although the job was
        // found. That message carries the remaining amount.
        leftOverTimeout = leftOverTimeout - timeoutWatch.getTime();
        if (leftOverTimeout <= 0) {
            throw new TimeoutException("Waiting for job registration #" + runId + " expired after "
                    + leftOverTimeout + " ms.");
        }

        return leftOverTimeout;
	}
	

	/**
	 * Updates run record and releases the environment, if it has been stopped by cluster event.
	 * @param runId
	 * @param runRecord
	 * @param clusterEvent
	 */
	private void updateFromCluster(Long runId, RunRecord runRecord, JobClusterEvent clusterEvent) {
		// Every branch starts under the run id's token lock. The released check comes first, so
		// ids already retired by removeRunningJob, removeDoneJob or an earlier stop event are
		// never touched again.
		try {
			jobLocks.lock(runId);
			
			if (Boolean.TRUE.equals(releasedJobs.get(runId))) {
				//already being or has been released
				return;
			}
			//cases:
			//	1. there is a running job
			//	a. still running -> update run record
			//	b. finished now -> update run record and release environment
			//	2. job is already finished
			//	a. no new update -> no-op
			//	b. there is already resolved new update -> update existing run record
			//	3. other node started the job
			//  - create a runtime environment for the job from the cluster event
			//  - if already received stop event
			//		- set proper final run record and register it as done job
			//  - if only running event, register it as running job

			IRuntimeEnvironment runningDelegate = runningEnvironments.get(runId);
			if (runningDelegate != null) {
				// The token lock is dropped before the environment's monitor is taken, so it is
				// not held while releaseEnvironment runs. This is the same monitor the JMX
				// handlers synchronize on.
				jobLocks.unlock(runId);
				
				synchronized (runningDelegate) {
					//NOTE: it may be a stop event of a running job
					if (runRecord.getStatus().isStop() || !runningDelegate.getRunRecord().getStatus().isStop()) {
						runningDelegate.setRunRecord(runRecord);
						if (runRecord.getStatus().isStop()) {
							jobExecutionManager.releaseEnvironment(runningDelegate);
						}
					}
				}
			} else {
				IRuntimeEnvironment doneDelegate = doneEnvironments.get(runId);
				if (doneDelegate == null) {
					//no environment up to now - other node started a job
					if (clusterEvent != null) {
						// A job started on another node gets a NodeDelegate built from the cluster
						// event's command and the run record, with its user looked up by the
						// record's user id. Without a cluster event nothing is created.
						NodeDelegate newDelegate = new NodeDelegate(new RuntimeEnvironmentCore());
						newDelegate.setRunRecord(runRecord);
						newDelegate.setJobExecutionCommand(clusterEvent.getEvent().getJobExecutionCommand());
						newDelegate.setSandbox(runRecord.getSandbox());
						newDelegate.setUser(security.getUserById(runRecord.getUserId()));
						// An already stopped record goes straight to done and is marked released,
						// so further events for it are dropped. A running one enters the running
						// map with notifyAll, waking waitForJobRegistration just as addRunningJob
						// does.
						if (runRecord.getStatus().isStop()) {
							//has a chance to have finished already
							doneEnvironments.put(runId, newDelegate);
							releasedJobs.put(runId, Boolean.TRUE);
						} else {
							synchronized (registrationLock) {
								runningEnvironments.put(runId, newDelegate);
								registrationLock.notifyAll();
							}
						}
					}
				} else {
					// finished -> update delegate from cluster event
					jobLocks.unlock(runId);
					
					// A done job accepts only stop records; a running-status event for it is
					// ignored.
					synchronized (doneDelegate) {
						if (runRecord.getStatus().isStop()) {
							doneDelegate.setRunRecord(runRecord);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			throw new CloverServerException("Interrupted while awaiting job lock for #"+runId, e);
		} finally {
			jobLocks.safeUnlock(runId);
		}
	}
	
	/**
	 * Under the job's monitor, a job not yet in a stop status is flagged running and its record
	 * status set to RUNNING. For persistent records the record is written to the database and the
	 * returned record replaces the old one. A job already stopped, for example aborted before this
	 * notification, gets no properties and no started event.
	 */
	private void onGraphStarted(JMXNotificationMessage not, TransformationJob job) {
		long runId = not.getRunId();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Job started JMX notification, run ID #" + runId);
		}
		
		boolean finished;
		synchronized (job) {
			finished = job.getRunRecord().getStatus().isStop();
			if (!finished) {
				job.setRunning(true);
				RunRecord record = job.getRunRecord();
				record.setStatus(Result.RUNNING);
				if (job.getGraphExecutionCommand().isPersistentRunRecord()) {
					job.setRunRecord(runRecordHelper.updateDbRunRecord(record, true));
				}
			}
		}
		if (!finished) {
			// Properties and the started event are handled outside the monitor. User data that is
			// not Properties makes this cast fail, and handleJMXNotification logs that failure.
			job.setProperties((Properties) not.getUserData());
			if (job.getGraphExecutionCommand().fireEvents()) {
				eventCreator.startEventJobStarted(job);
			}
		}
	}

	/**
	 * Only jobs whose command fires events are processed, and the user data must be
	 * PhaseFinishedJMXNotificationData. Its tracking gives the phase number and its dictionary the
	 * current output dictionary. A tracking graph built for the record's node is stored before the
	 * phase-finished event fires. A missing dictionary is logged and stored as null.
	 */
	private void onPhaseFinished(JMXNotificationMessage not, TransformationJob job) {
		synchronized (job) {
			if (job.getJobExecutionCommand().fireEvents()) {
				int phase = 0; 
				if (not.getUserData() == null)
					throw new IllegalArgumentException("Unsupported userData: null");
				if (not.getUserData() instanceof PhaseFinishedJMXNotificationData) {
					PhaseFinishedJMXNotificationData data = (PhaseFinishedJMXNotificationData) not.getUserData();
					GraphTracking gt = data.getGraphTracking();
					phase = gt.getRunningPhaseTracking().getPhaseNum(); 
					DictionaryValuesContainer dictionary = data.getDictionary();
					if (dictionary == null)
						LOG.error("JMX notification PHASE_FINISHED does not contain final dictionary content.");
					job.getRunRecord().setDictionaryOut(dictionary);
					
					TrackingGraph graph = TrackingFactory.buildGraph(gt, job.getRunRecord().getNodeId());
					job.getRunRecord().setTrackingGraph(graph);
				} else
					throw new IllegalArgumentException("Unsupported userData: " + not.getUserData());
				
				eventCreator.startEventJobPhaseFinished(job, phase);
			}
		}
	}

	/**
	 * Replaces the record's tracking graph when the user data is a GraphTracking, then lets the
	 * command's execution visitor, if any, see the job. Visitor failures are only logged. Unlike
	 * the other handlers, this one does not lock the job.
	 */
	private void onTrackingUpdated(JMXNotificationMessage not, Notification notif, TransformationJob job) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Tracking "+ notif);
		}
		if (not.getUserData() instanceof GraphTracking) {
			GraphTracking gt = (GraphTracking) not.getUserData();
			TrackingGraph graph = TrackingFactory.buildGraph(gt, job.getRunRecord().getNodeId());
			job.getRunRecord().setTrackingGraph(graph);
		}
		IExecutionVisitor executionVisitor = job.getGraphExecutionCommand().getExecutionVisitor();
		if (executionVisitor != null) {
			try {
				executionVisitor.update(job);
			} catch (Exception e) {
				LOG.error("Job notification listener error", e);
			}
		}
	}

	/**
	 * Requires an Exception as user data, otherwise IllegalArgumentException. Under the job's
	 * monitor it stores the error and updates the run record: ERROR with error detail, or ABORTED
	 * without detail for an InterruptedException. It then schedules release unless ENV_RELEASE is
	 * already marked.
	 */
	private void onInitError(JMXNotificationMessage not, TransformationJob job) {
		long runId = not.getRunId();
		Exception ex = null;
		if (not.getUserData() instanceof Exception) {
			ex = (Exception) not.getUserData();
			synchronized (job) {
				//touch log
				if (job.isRuntimeEnvMark(Mark.LOG_APPENDER_CLOSED)) {
					LogUtils.removeRunId();
				}
				
				if (LOG.isDebugEnabled()) {
					LOG.debug("Error during initialization, run ID #" + runId, ex);
				}
				job.setLastError(ex);
				RunRecord record = job.getRunRecord();
				if (record != null) {
					try {
						Result result = Result.ERROR; 
						GraphErrorDetail graphErrorDetail = null;
						// in case of {@link InterruptedException} we just set inner status to {@link Result#ABORTED} and we do not bother with error details
						if (ex instanceof InterruptedException) {
							result = Result.ABORTED;
						} else {
							graphErrorDetail = GraphErrorDetailFactory.INSTANCE.create(ex, job);;
						}
						// Working on a copy leaves the job's current record in place if updating
						// or persisting fails; that failure is logged and the old record stays.
						RunRecord updatedRecord = runRecordHelper.updateRunRecord(record.createCopy(), result, graphErrorDetail, null);
						if (job.getGraphExecutionCommand().isPersistentRunRecord()) {
							updatedRecord = runRecordHelper.updateDbRunRecord(updatedRecord);
						}
						record = updatedRecord;
						job.setRunRecord(record);
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
					}
					// The start-time snapshot copies whichever record survived, so it is set even
					// when the update failed.
					if (job.getRunRecordStartTime() == null) {
						job.setRunRecordStartTime(record.createCopy());
					}
				}
				// ENV_RELEASE is marked before the task is submitted, under the same monitor
				// onGraphFinished checks. This means at most one of the two handlers submits a
				// release task for a job.
				if (!job.isRuntimeEnvMark(Mark.ENV_RELEASE)) {
					//make sure the environment gets released
					//in very special case, it might be released already
	        		job.addRuntimeEnvMark(Mark.ENV_RELEASE);
	        		
	        		// Release runs on the injected threadPool executor, not on the notification
	        		// thread, and its errors are only logged.
	        		taskExecutor.execute(new JobReleaseTask("JobRelease_" + runId, runId, () -> {
						try {
							jobExecutionManager.doReleaseEnvironment(job);
						} catch (Exception e) {
							LOG.error("Job notification listener error", e);
						}
					}));
				}
			}
		} else {
			throw new IllegalArgumentException("JMX notification INIT_ERROR does not contain cause exception.");
		}
	}
	
	/**
	 * Handles finished, error and aborted notifications alike. If no release is marked yet, it
	 * stores the final dictionary from the user data (logging an error when absent), marks
	 * ENV_RELEASE and submits the release task. If release was already marked, an error is logged
	 * unless an abort was requested for the job.
	 */
	private void onGraphFinished(JMXNotificationMessage not, TransformationJob job) {
		long runId = not.getRunId();
		
		boolean isReleased;
		
		synchronized (job) {
			//touch log
			if (job.isRuntimeEnvMark(Mark.LOG_APPENDER_CLOSED)) {
				LogUtils.removeRunId();
			}
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Transformation processing finished, run ID #" + runId);
			}

			isReleased = job.isRuntimeEnvMark(Mark.ENV_RELEASE);
			if (!isReleased) {
				if (not.getUserData() instanceof DictionaryValuesContainer) {
					job.setFinalDictionary((DictionaryValuesContainer) not.getUserData());
				} else {
					LOG.error("JMX notification 'job-finished' does not contain final dictionary content.");
				}

				//release the environment in a separate thread
	    		job.addRuntimeEnvMark(Mark.ENV_RELEASE);
				taskExecutor.execute(new JobReleaseTask("JobRelease_" + runId, runId, () -> {
					try {
						jobExecutionManager.doReleaseEnvironment(job);
					} catch (Exception e) {
						LOG.error("Job notification listener error", e);
					}
				}));
			}
			if (isReleased && !job.isAbortRequestFlag()) {
				LOG.error("Notification 'job-finished' has been received, but corresponding runtime environment is already released. Final dictionary content is not up to date.");
			}
		}
	}
	
	/**
	 * Checks the running map first, then the done map; returns null when the id is in neither.
	 */
	private IRuntimeEnvironment findEnvironment(Long runId) {
		IRuntimeEnvironment delegate = runningEnvironments.get(runId);
		if (delegate != null) {
			return delegate;
		}
		return doneEnvironments.get(runId);
	}

	@Resource
	public void setExecutionManager(JobManager manager) {
		this.jobExecutionManager = manager;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator creator) {
		this.eventCreator = creator;
	}

	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	@Resource
	public synchronized void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}

	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}
	
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}
	
	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}
	
	@Resource
	public void setJndiHelper(JndiHelper jndiHelper) {
		this.jndiHelper = jndiHelper;
	}
	
	/**
	 * Injects the executor bean named threadPool, on which onInitError and onGraphFinished submit
	 * release tasks.
	 */
	@Resource(name="threadPool")
	public void setExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
	
	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}
}
