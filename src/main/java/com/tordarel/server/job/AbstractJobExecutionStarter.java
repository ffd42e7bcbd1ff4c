/*
 * Checks whether a job may start and prepares it to run, as a base for concrete start strategies.
 * checkExecutionPossible throws the first failed check. The checks run in this order: li, tree
 * depth, the embedded runtime's one-job-tree rule, sandbox existence, and execute permission.
 * preExecutePreparation sets the run record's start time, and logStartingJob later compares that
 * time with the submit time. preExecuteInitListeners registers the command's own listeners for
 * cluster and server job events. The remaining methods pick a cluster node, derive the execution
 * user, and write start, queue and failure logs, all using services injected through the @Resource
 * setters into protected fields shared with subclasses.
 */
package com.tordarel.server.job;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterJobLoadBalancer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.cluster.event.JobClusterEvent;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.EventListenerManager;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.allocation.GraphAllocationAnalyzer;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.SuspensionManager;
import com.tordarel.server.authority.TimeoutTriggerScheduler;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverLicenseException;
import com.tordarel.server.facade.api.exceptions.JobQueueSizeExeceededException;
import com.tordarel.server.facade.api.exceptions.NodeSuspendedException;
import com.tordarel.server.facade.api.exceptions.SandboxNotFoundException;
import com.tordarel.server.facade.api.exceptions.SuspendedResourceException;
import com.tordarel.server.facade.api.exceptions.TooDeepExecutionTreeException;
import com.tordarel.server.facade.api.exceptions.TooManyConcurrentRuntimeExecutionsException;
import com.tordarel.server.facade.api.misc.AbstractJobCommandEventListener;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.Sandbox;
import com.tordarel.server.persistent.SandboxPermission;
import com.tordarel.server.persistent.User;
import com.tordarel.server.sandbox.SandboxManager2;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;

/**
 * Checks if executing given job is possible and invokes listeners that initialize event listeners for this fulfilled command.
 *
 */
public abstract class AbstractJobExecutionStarter implements JobRequestStrategy {
	/**
	 * Package-private and static, so the static logSubmitToQueueInfo and other classes in this
	 * package can log through the same logger.
	 */
	static final Logger LOG = Logger.getLogger(AbstractJobExecutionStarter.class);
	
	/**
	 * Message key that subclasses can use to report a failed start.
	 */
	protected static final String executionStartFailedKey = "MSG_GRAPH_EXECUTION_START_FAILED";

	public static final String graphExecutedKey = "MSG_GRAPH_EXECUTED";
	
	// injected services
	protected SecurityService security;
	protected ServerConfiguration configuration;
	protected ClusterInfoGatherer clusterInfoGatherer;
	protected ClusterJobLoadBalancer clusterJobLoadBalancer;
	protected ClusterProxy clusterProxy;
	protected ServerLicenseManager li;
	protected SandboxManager2 sandboxManager;
	protected RunRecordManager runRecordHelper;
	protected JobRegistry localExecutionManager;
	protected GraphAllocationAnalyzer transformationAnalyser;
	protected ExecutionHelper executionHelper;
	protected JobManager executionManager;
	protected SuspensionManager suspensionManager;
	protected ServerEventCreator serverEventCreator;
	protected EventListenerManager eventListenerManager;
	protected TimeoutTriggerScheduler graphTimeoutManager;
	protected ServerEventNotificator serverEventNotificator; 
	/**
	 * Injected by the bean name "threadPool" rather than by type, unlike the other services.
	 */
	protected ExecutorService threadPool;
	protected JobExecutor jobExecutor;
	protected MasterWatchdogManager masterWatchdogManager;
	protected JobConfigService jobConfigManager;
	protected TempFileManager tempFileManager;
	protected JobDebugService ctlDebugManager;


	/**
	 * Check if job start is possible.
	 *
	 * @throws Exception
	 *             Any exception preventing job start.
	 */
	@Override
	public void checkExecutionPossible(User user, JobExecutionCommand command) throws Exception {
		// validate license
		li.checkServerLicense();
		// These li checks run before any job-specific check, so their failures take priority over
		// depth, sandbox or permission errors.
		li.checkCpus();
		li.checkPlatform();
		if (clusterInfoGatherer.isClusterEnabled()) {
			// The clustering check is made only when clustering is enabled; on a single node it is
			// skipped.
			li.checkClustering();
		}

		// check tree
		final int MAX_JOB_TREE_DEPTH = configuration.getIntProperty("executor.max_job_tree_depth");
		// The comparison is strict: with a configured maximum of 5, a command of depth 5 passes
		// and one of depth 6 throws.
		if (command.getDepth() > MAX_JOB_TREE_DEPTH) {
			throw new TooDeepExecutionTreeException("Maximal depth of job execution tree exceeded (" + MAX_JOB_TREE_DEPTH + ")");
		}

		// The restrictions below apply only when the embedded runtime property is true.
		if (configuration.getBooleanProperty("runtime.embedded.enabled")) {
			if (!li.isRuntimeMode()) {
				// The embedded runtime refuses to start anything unless li reports runtime mode.
				throw new CloverLicenseException(Msg.getMsg("MSG_KEY_LICENSE_RUNTIME_MODE_REQUIRED"));
			}

			// A ViewData command skips the concurrency rule entirely and may start next to any
			// running job.
			if (!isViewDataCommand(command)) {
				// The registry's map is unmodifiable, so it is copied into a HashMap; this lets
				// ViewData runs be removed while iterating without touching the registry.
				Map<Long, IRuntimeEnvironment> runningJobs = new HashMap<Long, IRuntimeEnvironment>(localExecutionManager.getRunningJobsUnmodifiable());
				for (Iterator<Map.Entry<Long, IRuntimeEnvironment>> it = runningJobs.entrySet().iterator(); it.hasNext();) {
					// Running ViewData jobs are dropped here so they never block, and are never
					// reported as blocking, another job.
					JobExecutionCommand cmd = it.next().getValue().getJobExecutionCommand();
					if (isViewDataCommand(cmd))
						it.remove();
				}
				// If no other non-ViewData job is running, any job may start.
				if ((runningJobs.size() > 0)) {
					Long parentId = command.getParentRunId();
					// Only jobs of the tree already running may start. For example, with run 7
					// running, a command with root 7 or parent 7 passes, while a command with root
					// 9 and parent 12 is blocked by 7.
					if (!runningJobs.containsKey(command.getRootRunId()) && !runningJobs.containsKey(parentId)) {
						// new job's parent is not running => cannot be started
						IRuntimeEnvironment env = runningJobs.values().iterator().next();
						long rootId = env.getRunRecord().getId();
						// If that job's root run is also running, the root is reported instead;
						// the assignment inside get() updates rootId for the exception message.
						if ((env.getRunRecord().getRootRunId() != null) && runningJobs.containsKey(env.getRunRecord().getRootRunId())) {
							// if there is a running root job, display it
							env = runningJobs.get(rootId = env.getRunRecord().getRootRunId());
						}
						throw new TooManyConcurrentRuntimeExecutionsException(rootId, env.getJobExecutionCommand().getSandboxCode(), env.getJobExecutionCommand().getJobFile(), "Can't run another root job; blocked by " + rootId);
					}
				}
			}
		}

		// Looked up in the sandbox cache by code; a missing record becomes
		// SandboxNotFoundException before any permission check.
		Sandbox sandbox = sandboxManager.getCachedSandboxByCode(command.getSandboxCode());
		if (sandbox == null) {
			throw new SandboxNotFoundException(command.getSandboxCode(), "Record for sandbox \"" + command.getSandboxCode() + "\" not found", null);
		}

		// The execute permission is checked last, against the sandbox record found above.
		security.checkSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox);
	}

    @Override
	public void preQueueCheck(IRuntimeEnvironment environment) {
        return;
    }

	/**
	 * Returns a copy of the user, given unlimited access to this sandbox, when the user holds
	 * execute permission on it. Otherwise it returns the environment's own user object unchanged.
	 * Copying keeps the extra access out of the user held by the environment.
	 */
	public User getExecutionUser(IRuntimeEnvironment environment) {
		final User user = environment.getUser();
		final Sandbox sandbox = environment.getSandbox();

		if (security.hasSandboxPermission(SandboxPermission.PermissionType.execute, user, sandbox)) {
			// execution permission sanity check
			User executionUser = user.createCopy();
			executionUser.setSandboxWithUnlimitedAccess(sandbox.getCode());
			return executionUser;
		}
		return user;
	}

    @Override
	public void preExecuteTimers(IRuntimeEnvironment environment) {
        return;
    }
    
    @Override
	public void preExecutePreparation(IRuntimeEnvironment environment) {
        // A null run record leaves nothing to update and is silently skipped.
        RunRecord runRecord = environment.getRunRecord();
        
        if (runRecord != null) {
            // An ENQUEUED job waited in the queue, so its start is now. Any other status starts at
            // its submit time, which makes logStartingJob print no queue time.
            if(Result.ENQUEUED == runRecord.getStatus()) {
                runRecord.setStartTime(DateUtils.getCurrentTime());
            } else {
                runRecord.setStartTime(runRecord.getSubmitTime());
            }
        }
    }

    @Override
	public void preExecuteInitListeners(IRuntimeEnvironment environment) {
		final JobExecutionCommand command = environment.getJobExecutionCommand();
		// Both checks fail fast with a message naming the missing piece, before any listener is
		// touched.
		if (command == null) {
			throw new NullPointerException("NPE: env.getJobExecutionCommand()");
		}
		if (serverEventNotificator == null) {
			throw new NullPointerException("NPE: serverEventNotificator");
		}

		// A delegated command registers no listeners in this method.
		if (command.isDelegated())
			return;

		if (command.getJobEventListeners() != null) {
			for (AbstractJobCommandEventListener listener : command.getJobEventListeners()) {
				listener.setJobCommandId(command.getCommandId());
				// The run ID is set only when a run record exists and its ID is non-zero;
				// otherwise the listener keeps only the command ID.
				if (environment.getRunRecord() != null && environment.getRunRecord().getId() != 0) {
					listener.setRunId(environment.getRunRecord().getId());
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Registering listener: " + listener);
				}
				// The same listener object is registered for both cluster and local job events.
				serverEventNotificator.addServerEventListener(JobClusterEvent.class, listener);
				serverEventNotificator.addServerEventListener(JobServerEvent.class, listener);
			}
		}
	}


	/**
	 * A null command is not ViewData. The match is exact and case-sensitive on the source
	 * description.
	 */
	protected boolean isViewDataCommand(JobExecutionCommand command) {
		if (command == null)
			return false;
		else
			return "ViewData".equals(command.getSourceDescription());
	}

	/**
	 * Create a string describing the job to be executed. The first part is the sandbox code and the second part is a
	 * path of the job inside the sandbox.
	 *
	 * @param environment
	 * @return job string
	 */
	protected String getSandboxJobPath(IRuntimeEnvironment environment) {
		// For example, sandbox code "demo" and job file "graph/a.grf" give "demo/graph/a.grf".
		return environment.getSandbox().getCode() + "/" + environment.getJobExecutionCommand().getJobFile();
	}

	/**
	 * Create a message that the job was started and logs it.
	 */
	protected void logStartingJob(IRuntimeEnvironment environment, String executingNode) {
		// Needs a run record whose start and submit times are set; preExecutePreparation sets the
		// start time.
		final JobExecutionCommand command = environment.getJobExecutionCommand();
		final long runId = Long.valueOf(environment.getRunRecord().getId());
		String job = getSandboxJobPath(environment);
		if (command.getExecutionLabel() != null) {
			job += " [" + command.getExecutionLabel() + "]";
		}

		String executionGroup = null;
		if (command.getExecutionGroup() != null) {
			executionGroup = command.getExecutionGroup();
		}

		String timeInQueue = null;
		// The queue time is computed only when start and submit times differ, which after
		// preExecutePreparation means the job was ENQUEUED.
		if (!environment.getRunRecord().getStartTime().equals(environment.getRunRecord().getSubmitTime()))
			timeInQueue = DateUtils.getDurationString(environment.getRunRecord().getSubmitTime(), environment.getRunRecord().getStartTime());

		// queueable
		Boolean queueable = null;
		// The queueable flag is known only for TransformationJob environments; for others the line
		// is left out of the log.
		if (environment instanceof TransformationJob) {
			queueable = ((TransformationJob) environment).getGraphRuntimeContext().isQueueable();
		}

		String timeInQueueAdd = "";
		// For a forced job with a queue time, only the note is appended. A forced job without one
		// gets a zero duration plus a note that its parent was forced.
		if (timeInQueue != null && environment.getJobExecutionCommand().isForceExecution()) {
			timeInQueueAdd = " (job was forced to start)";
		} else if (timeInQueue == null && environment.getJobExecutionCommand().isForceExecution()) {
			timeInQueueAdd = DateUtils.getDurationString(0L) + " (parent job was forced to start)";
		}

		// The "Time in queue" line appears once when there is a queue time or the job was forced,
		// and is omitted otherwise. Optional lines such as execution group and queueable appear
		// only when they are non-null.
		LOG.info("Starting job: " + job + "\n\t Run ID: \t\t" + runId + "\n" + (timeInQueue != null ? ("\t Time in queue: \t" + timeInQueue + timeInQueueAdd + "\n") : "")
				+ (timeInQueue == null && environment.getJobExecutionCommand().isForceExecution() ? "\t Time in queue: \t" + timeInQueueAdd + "\n" : "") + "\t User: \t\t\t"
				+ environment.getUser().getUsername() + "\n" + (executionGroup != null ? ("\t Execution Group: \t" + executionGroup + "\n") : "") + "\t Triggered by: \t\t"
				+ command.getSourceDescription() + "\n" + (queueable != null ? ("\t Queueable: \t\t" + queueable + "\n") : "") + "\t Executing on: \t\t" + executingNode);
	}

	/**
	 * Static, so it can log without a starter instance. It builds the same sandbox/job path as
	 * getSandboxJobPath inline.
	 */
	public static void logSubmitToQueueInfo(IRuntimeEnvironment environment) {
		final JobExecutionCommand command = environment.getJobExecutionCommand();
		final long runId = Long.valueOf(environment.getRunRecord().getId());
		String job = environment.getSandbox().getCode() + "/" + command.getJobFile();
		if (command.getExecutionLabel() != null) {
			job += " [" + command.getExecutionLabel() + "]";
		}
		String executionGroup = null;
		if (command.getExecutionGroup() != null) {
			executionGroup = command.getExecutionGroup();
		}
		LOG.info("Submitting job to queue: " + job + "\n\t Run ID: \t\t" + runId + "\n\t User: \t\t\t" + environment.getUser().getUsername() + "\n"
				+ (executionGroup != null ? ("\t Execution Group: \t" + executionGroup + "\n") : "") + "\t Triggered by: \t\t" + command.getSourceDescription());
	}
	
	/**
	 * Chooses a node for execution among the given candidate nodes.
	 * 
	 * @param command
	 * @param nodeId
	 */
	protected String chooseExecutionNode(JobExecutionCommand command, String... nodeId) {
		// Suspended nodes become eligible when the command allows it or the job is a child run,
		// that is, it has a parent run ID.
		boolean allowSuspended = command.isAllowSuspendedNode() || command.getParentRunId() != null;
		String ret = clusterJobLoadBalancer.selectNode(allowSuspended, nodeId);
		// safe check for a case when job needs to run on the node that has
		// just been suspended
		if (ret == null) {
			// A null choice from the load balancer becomes NodeSuspendedException rather than a
			// null node ID.
			throw new NodeSuspendedException("Cannot choose node for execution.");
		}
		return ret;
	}
	
	/**
	 * Cleans up the environment after startup.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void executionStarted(IRuntimeEnvironment environment) {
		// Only delegates to the environment's own post-start cleanup.
		environment.afterStartupCleanup();
	}
	
	/**
	 * Logs an exception that occurred during the execution start phase.
	 * 
	 * @param ex
	 */
	protected void logExecutionFailure(Throwable ex) {
    	// License, queue-size and suspension failures are logged as their message alone; every
    	// other failure is logged with its stack trace.
    	if (ex instanceof CloverLicenseException || ex instanceof JobQueueSizeExeceededException || ex instanceof SuspendedResourceException | ex instanceof NodeSuspendedException) {
    		LOG.error("Job execution failed: " + ex.getMessage());
    	} else {
    		LOG.error("Job execution failed", ex);
    	}
	}

	/**
	 * Each setter only stores the injected service in the matching protected field.
	 */
	@Resource
	public void setSecurity(SecurityService security) {
		this.security = security;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource
	public void setClusterJobLoadBalancer(ClusterJobLoadBalancer clusterJobLoadBalancer) {
		this.clusterJobLoadBalancer = clusterJobLoadBalancer;
	}

	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource
	public void setLi(ServerLicenseManager li) {
		this.li = li;
	}

	@Resource
	public void setSandboxManager(SandboxManager2 sandboxManager) {
		this.sandboxManager = sandboxManager;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	@Resource
	public void setTransformationAnalyser(GraphAllocationAnalyzer transformationAnalyser) {
		this.transformationAnalyser = transformationAnalyser;
	}

	@Resource
	public void setSuspensionManager(SuspensionManager suspensionManager) {
		this.suspensionManager = suspensionManager;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator serverEventCreator) {
		this.serverEventCreator = serverEventCreator;
	}

	@Resource
	public void setEventListenerManager(EventListenerManager eventListenerManager) {
		this.eventListenerManager = eventListenerManager;
	}

	@Resource
	public void setGraphTimeoutManager(TimeoutTriggerScheduler graphTimeoutManager) {
		this.graphTimeoutManager = graphTimeoutManager;
	}

	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.serverEventNotificator = serverEventNotificator;
	}

	@Resource(name = "threadPool")
	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}

	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
	}

	@Resource
	public void setMasterWatchdogManager(MasterWatchdogManager masterWatchdogManager) {
		this.masterWatchdogManager = masterWatchdogManager;
	}

	@Resource
	public void setJobConfigManager(JobConfigService jobConfigManager) {
		this.jobConfigManager = jobConfigManager;
	}

	@Resource
	public void setTempFileManager(TempFileManager tempFileManager) {
		this.tempFileManager = tempFileManager;
	}

	@Resource
	public void setCtlDebugManager(JobDebugService ctlDebugManager) {
		this.ctlDebugManager = ctlDebugManager;
	}
}
