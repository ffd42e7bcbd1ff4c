/*
 * Routes job status, log and lifecycle requests to pluggable strategies. tryToFindRunRecord
 * resolves a run ID by checking the local registry of running jobs, then of finished jobs, then
 * persistence for non-negative IDs, or another cluster node for negative ones. The found record
 * selects the first applicable RunRecordStatusStrategy, which answers status, log and archive
 * requests. The periodic checkRunningJobs and checkDoneJobs walk registry snapshots and delegate
 * to the first applicable LifeCycleStrategy; running checks are handed to the thread pool. Spring
 * injects every collaborator through setters, and setLocalExecutionManager also links the registry
 * back to this manager.
 */
package com.tordarel.server.job;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.WranglerSubgraphNotFoundException;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.listing.RunRecordOrder;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.JobInfo;
import com.tordarel.server.facade.api.resp.InputStreamHandler;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.RunRecordView;
import com.tordarel.server.persistent.User;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.utils.ZipUtils;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.util.LogUtils;
import org.springframework.core.task.TaskExecutor;
import org.springframework.web.context.ServletContextAware;

public class JobManager implements ServletContextAware {
	
	/**
	 * Spring bean name of the execution manager
	 */
	public static final String EXECUTION_MANAGER_NAME = "executionManager";

	private static Logger LOG = LogManager.getLogger(JobManager.class);
	
	public static final Logger JOB_LOGGER = LogManager.getLogger("JobLogger");
	
	
	// error messages used in responses to client
	public static final String GRAPH_NOT_RUNNING_MSG = "MSG_GRAPH_IS_NOT_RUNNING";
	public static final String GRAPH_RUN_RECORD_NOT_PERSISTENT_MSG = "MSG_GRAPH_RUN_RECORD_IS_NOT_PERSISTENT";
	public static final String RUN_RECORD_NOT_FOUND_MSG = "MSG_RUN_RECORD_NOT_FOUND";
	/**
	 * Added by collectExecutionTreeLogs when the requested run ID cannot be resolved at all,
	 * before any file is created.
	 */
	public static final String PACKAGE_COLLECT_FAILED_MSG = "MSG_PACKAGE_COLLECT_FAILED";
	/**
	 * Added when the resolved root record cannot be found again or the zip cannot be written; in
	 * the write case the IOException is attached to the message.
	 */
	public static final String PACKAGE_COLLECT_ERROR_MSG = "MSG_PACKAGE_COLLECT_ERROR";

	/**
	 * Supplies the servlet temp directory where collected log archives are written.
	 */
	private ServletContext servletContext;

	/**
	 * Reports whether clustering is enabled and which node this is, and knows the jobs running on
	 * other nodes.
	 */
	private ClusterInfoGatherer clusterInfoGatherer;

	/**
	 * Fetches run records of jobs that are running on another cluster node.
	 */
	private ClusterProxy clusterProxy;

	//registry of the locally running and recently finished jobs
	private JobRegistry localExecutionManager;
	
	/**
	 * Database lookup for run records no longer held in the local registry, and the listing of
	 * tree members used for log collection.
	 */
	private PersistenceService persistenceService;

	/**
	 * Pool that runs RunningJobsChecker, so checkRunningJobs returns without waiting for the
	 * checks.
	 */
	private TaskExecutor taskExecutor;
	
	/**
	 * Ordered list: findStatusStrategy returns the first entry that accepts a run record, so order
	 * decides precedence when several would apply.
	 */
	private List<RunRecordStatusStrategy> registeredStrategies;
	
	/**
	 * Ordered the same way; findLifeCycleStrategy returns the first entry that accepts an
	 * environment.
	 */
	private List<LifeCycleStrategy> registeredLifeCycleStrategies;
	
	//keeps track of which run IDs are currently locked for checking job status
	private final Set<Long> runningChecks = ConcurrentHashMap.newKeySet();
	
	/* *********************** status, log and other job-related info *********************** */
	
	public Response<RunRecord> getExecutionCurrentStatus(User user, long runId,
			Result expectedResult, boolean omitGraphElementStatistics, long flags) {
		// A null here means no source knew the ID. tryToFindRunRecord can also throw
		// RunRecordNotFoundException itself, when the persistence lookup fails twice.
		RunRecord runRecord = tryToFindRunRecord(runId);
		if (runRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		// Throws the unchecked CloverServerException if no registered strategy accepts the record.
		RunRecordStatusStrategy strategy = findStatusStrategy(runRecord);
		return strategy.getExecutionCurrentStatus(user, runRecord, expectedResult, omitGraphElementStatistics, flags);
	}
	
	public RunRecord getRunRecordForRunningLocally(long runId, Result expectedResult,
			boolean omitGraphElementStatistics, long flags) {
		RunRecord runRecord = tryToFindRunRecord(runId);
		if (runRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		RunRecordStatusStrategy strategy = findStatusStrategy(runRecord);
		return strategy.getRunRecordForRunningLocally(runRecord, expectedResult, omitGraphElementStatistics, flags);
	}
	
	public InputStream getExecutionLogs(User user, long runId, long position) {
		RunRecord runRecord = tryToFindRunRecord(runId);
		if (runRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		RunRecordStatusStrategy strategy = findStatusStrategy(runRecord);
		return strategy.getExecutionLogs(user, runRecord, position);
	}

	// the method signature says that the response can contain either a file or a set of messages (in case of an error)
	public Response<File> collectExecutionTreeLogs(User user, long rootId, RunRecordFilter filter) {
		Response<File> response = new Response<>();
		RunRecord rootRunRecord = tryToFindRunRecord(rootId);
		if (rootRunRecord == null) {
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, PACKAGE_COLLECT_FAILED_MSG));
			return response;
		}
		// Any record in a tree resolves to the tree's root, and a record with no root run ID is
		// itself the root. Example: asking for child 57, whose root run ID is 50, collects the
		// whole tree of 50.
		Long realRootId = rootRunRecord.getRootRunId() == null ? rootRunRecord.getId() : rootRunRecord.getRootRunId();

		Map<Long, RunRecordView> childRunRecords = new HashMap<>();
		
		// The caller's filter is modified to restrict the query to this tree. Results are keyed by
		// ID so that parent chains can be walked below.
		filter.setRootRunId(realRootId);
		final RunRecordOrder ordering = new RunRecordOrder(RunRecordOrder.OrderBy.id, false);
		
		for (RunRecordView runRecord : persistenceService.findRunRecordViews(filter, ordering)) {
			childRunRecords.put(runRecord.getId(), runRecord);
		}
		
		File targetDir = Utils.getServletTempDirectory(servletContext);
		// The name depends only on the root ID, so collecting the same tree again overwrites the
		// earlier archive in the temp directory.
		File resultFile = new File(targetDir, "cloverdx-execution-logs_" + realRootId + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(resultFile), StandardCharsets.UTF_8)) {
			// Looked up again by the real root ID, because the first record may be a child. If
			// this yields null, an error message is added, but the archive without entries is
			// still set as the bean.
			rootRunRecord = tryToFindRunRecord(realRootId);
			if (rootRunRecord != null) {
				// write root log
				final String sandboxRoot = realRootId + "-" + rootRunRecord.getJobFile().replace("/", "_") + "/";
				writeExecutionLog(out, user, rootRunRecord, sandboxRoot);
				for (Map.Entry<Long, RunRecordView> entry : childRunRecords.entrySet()) {
					// Children are fetched as full records so their logs can be read; those no
					// longer found are skipped.
					RunRecord runRecord = tryToFindRunRecord(entry.getKey());
					if (runRecord != null) {
						// write subgraph logs
						RunRecordView currentRunRecord = entry.getValue();
						String subSandboxDir = "";
						// Prepends one folder per record while walking up the parent IDs, and
						// stops at a parent ID that is not positive or a parent missing from the
						// query results. Example: record 70 (job x) with parent 60 (job y), whose
						// parent 50 is not in the map, gives "60-y/70-x/", so its log lands at
						// "50-r/60-y/70-x/70-x.log".
						while (currentRunRecord != null && currentRunRecord.getParentId() > 0) {
							subSandboxDir = currentRunRecord.getId() + "-" + currentRunRecord.getJobFile().replace("/", "_") + "/" + subSandboxDir; 
							currentRunRecord = childRunRecords.get(currentRunRecord.getParentId());
						}
						writeExecutionLog(out, user, runRecord, sandboxRoot + subSandboxDir);
					}
				}
			} else {
				response.addMessage(Message.createKeyMsg(Response.MessageType.error, PACKAGE_COLLECT_ERROR_MSG));
			}

			// Set even when an error message was added above, so callers must check the messages
			// as well as the bean.
			response.setBean(resultFile);
		} catch (IOException e) {
			// The exception skips setBean, so on a write failure the response carries only the
			// message.
			response.addMessage(Message.createKeyMsg(Response.MessageType.error, PACKAGE_COLLECT_ERROR_MSG, e));
			//delete the possibly corrupted file
			FileUtils.deleteQuietly(resultFile);
		}

		return response;
	}

    /**
     * Writes one zip entry named from the path, run ID and job file. If the strategy returns no
     * stream or throws CloverServerException, the entry holds a short failure text instead, so
     * each found record still appears in the archive. IOException from the zip, and a failed
     * strategy lookup, propagate to the caller.
     */
    @SuppressFBWarnings("NP_LOAD_OF_KNOWN_NULL_VALUE")
    private void writeExecutionLog(ZipOutputStream out, User user, RunRecord runRecord, String pathInZip) throws IOException {
		RunRecordStatusStrategy strategy = findStatusStrategy(runRecord);
		final String fileName = pathInZip + runRecord.getId() + "-" + runRecord.getJobFile().replace("/", "_") + ".log";

		// get execution log stream
		String messageIfFailure = "Cannot obtain execution log";
		try (InputStream is = strategy.getExecutionLogs(user, runRecord, 0)) {
			if (is != null) {
				ZipUtils.addZipEntry(out, InputStreamHandler.create(is, 0, 0), fileName);
				// Returning here skips the placeholder entry; try-with-resources still closes the
				// log stream.
				return;
			}
		} catch (CloverServerException e) {
			// The exception text is appended so that the placeholder entry explains why the log is
			// missing.
			messageIfFailure += ": " + e.getMessage();
		}
		
		// log message as replacement
		try (ByteArrayInputStream bais = new ByteArrayInputStream(messageIfFailure.getBytes())) {
			ZipUtils.addZipEntry(out, InputStreamHandler.create(bais, 0, 0), fileName);
		}
		
	}

    public InputStream getArchivedWranglerSubgraph(User user, long runRecordId) {
    	RunRecord runRecord = tryToFindRunRecord(runRecordId);
    	if (runRecord == null) {
    		throw new RunRecordNotFoundException(runRecordId);
    	}
		// A null stream from the strategy becomes WranglerSubgraphNotFoundException, so callers
		// never receive null.
		final InputStream stream = findStatusStrategy(runRecord).getArchivedWranglerSubgraph(user, runRecord);
    	if (stream == null) {
    		throw new WranglerSubgraphNotFoundException(runRecordId);
    	}
    	return stream;
    }
    
	public long getExecutionLogSize(long runId) {
		RunRecord runRecord = tryToFindRunRecord(runId);
		if (runRecord == null) {
			throw new RunRecordNotFoundException(runId);
		}
		RunRecordStatusStrategy strategy = findStatusStrategy(runRecord);
		return strategy.getExecutionLogSize(runRecord);
	}


	/* *********** checking running and recently finished jobs *********** */

	public List<JobInfo> getRunningJobsInfo() {
		Map<Long, JobInfo> runningJobsInfo = localExecutionManager.getRunningJobsInfo();
		if (clusterInfoGatherer.isClusterEnabled()) {
			// Entries from other nodes replace local entries that have the same run ID.
			runningJobsInfo.putAll(clusterInfoGatherer.getRunningJobsInfo());
		}
		LOG.debug("getRunningJobsInfo: {}", runningJobsInfo);
		return new ArrayList<>(runningJobsInfo.values());
	}
	
	public void checkRunningJobs() {
		// The snapshot map is handed to the worker; the actual checks run on a pool thread after
		// this method returns.
		final Map<Long, IRuntimeEnvironment> runningEnvironments = localExecutionManager.getRunningJobsUnmodifiable();
		LOG.trace("Checking running jobs: {} {}", runningEnvironments.size(), runningEnvironments);
		taskExecutor.execute(new RunningJobsChecker(runningEnvironments));
	}
	
	private class RunningJobsChecker implements Runnable {

		private final Map<Long, IRuntimeEnvironment> runningEnvironments;
		
		public RunningJobsChecker(Map<Long, IRuntimeEnvironment> runningEnvironments) {
			super();
			this.runningEnvironments = runningEnvironments;
		}

		@Override
		public void run() {
			for (Map.Entry<Long, IRuntimeEnvironment> entry : runningEnvironments.entrySet()) {
				Long runId = entry.getKey();
				IRuntimeEnvironment env = entry.getValue();
				if (env == null) {
					continue;
				}
				// runningChecks is shared across checker runs. When the next periodic run overlaps
				// a still unfinished removeFromRunning for the same job, it skips that job instead
				// of checking it twice.
				if (runningChecks.contains(runId)) {
					LOG.debug("Skipping check for #{} as the previous check has not finished yet", runId);
					continue;
				}
				runningChecks.add(runId);
				// The run ID currently in the logging context is captured before this job's ID is
				// put there, and it is passed to removeRunId in the finally block.
				Object previousRunId = LogUtils.getRunId();
				try {
					LifeCycleStrategy strategy = findLifeCycleStrategy(env);
					LogUtils.putRunId(runId);
					LOG.debug("Checking running job: {}", env);
					strategy.removeFromRunning(env);
				} catch (Exception e) {
					LOG.warn("Could not check job: {}", env, e);
				} finally {
					// Always cleared, so a failed check does not block later checks of the same
					// job.
					runningChecks.remove(runId);
					LogUtils.removeRunId(previousRunId);
				}
			}
		}
	}
	
	public void checkDoneJobs() {
		final Map<Long, IRuntimeEnvironment> runningEnvironments = localExecutionManager.getDoneJobsUnmodifiable();
		LOG.trace("Checking done jobs: {} {}", runningEnvironments.size(), runningEnvironments);
		// Unlike running jobs, done jobs are checked on the calling thread.
		for (IRuntimeEnvironment env : runningEnvironments.values()) {
			if (env == null) {
				continue;
			}
			try {
				LifeCycleStrategy strategy = findLifeCycleStrategy(env);
				LOG.debug("Checking done job: {}", env);
				// Removed from the done registry only when the strategy agrees, keyed by the run
				// record's ID rather than by the map key.
				if (strategy.canRemoveFromDone(env)) {
					localExecutionManager.removeDoneJob(env.getRunRecord().getId());
				}
			} catch (Exception e) {
				LOG.warn("Could not check job: {} {}", env, e.getMessage(), e);
			}
		}
	}
	
	public RunRecord tryToFindRunRecord(long runId) {
		// Lookup order is the running registry, then the done registry, then persistence or the
		// cluster.
		IRuntimeEnvironment env = localExecutionManager.getRunningJobsUnmodifiable().get(runId);
		if (env != null) {
			return env.getRunRecord();
		}
		
		env = localExecutionManager.getDoneJobsUnmodifiable().get(runId);
		if (env != null) {
			return env.getRunRecord();
		}
		
		// Non-negative IDs are resolved from persistence; negative IDs are resolved only through
		// the cluster.
		if (runId >= 0) {
			// local-like run record
			RunRecord runRecord;
			try {
				// One retry follows any exception. If the retry also fails, the error is logged
				// and RunRecordNotFoundException is thrown. A lookup that completes returns
				// whatever persistence returned.
				runRecord = persistenceService.findRunRecordByRunId(runId);
			} catch (Exception e) {
				// re-try
				try {
					runRecord = persistenceService.findRunRecordByRunId(runId);
				} catch (Exception e1) {
					LOG.error(e);
					throw new RunRecordNotFoundException(runId);
				}
			}
			return runRecord;
		} else {
			JobInfo jobInfo = clusterInfoGatherer.getRunningJobInfo(runId);
			// Delegates only when the job is known on a node other than this one. A negative ID
			// running on this node, or one unknown to the cluster, ends in null.
			if (jobInfo != null && jobInfo.getNodeId() != null && !jobInfo.getNodeId().equals(clusterInfoGatherer.getNodeId())) {
				// run on another cluster node
				return clusterProxy.getRunRecordForRunningGraph(jobInfo.getNodeId(), runId, null, false, 0);
			}
		}
		return null;
	}
	
	/* ***************************************************** */
	
	/**
	 * Releases environment represented by runId
	 * @param runId
	 */
	public void releaseEnvironment(long runId) {
		releaseEnvironment(runId, null);
	}

	/**
	 * Releases environment represented by runId
	 * @param runId
	 */
	public void releaseEnvironment(long runId, RunRecord actualRunRecord) {
		// Only running jobs are released; an ID missing from the running registry is ignored.
		final Map<Long, IRuntimeEnvironment> runningEnvironments = localExecutionManager.getRunningJobsUnmodifiable();
		LOG.trace("checking running jobs: {} {}", runningEnvironments.size(), runningEnvironments);
		IRuntimeEnvironment env = runningEnvironments.get(runId);
		if (env == null) {
			return;
		}
		
		// The supplied record replaces the environment's record only for
		// AbstractRuntimeEnvironment instances; other implementations keep their own.
		if (actualRunRecord != null && env instanceof AbstractRuntimeEnvironment) {
			((AbstractRuntimeEnvironment) env).setRunRecord(actualRunRecord);
		}
		
		releaseEnvironment(env);
	}
	
	/**
	 * Releases the given environment
	 * @param env
	 */
	public void releaseEnvironment(IRuntimeEnvironment env) {
		if (env == null) return;
		// Locking on the environment makes the mark check and set atomic for that environment, so
		// through this method doReleaseEnvironment runs at most once per environment.
		synchronized (env) {
			//avoid releasing runEnvironment multiple times even in multi-thread situation
			if (!env.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.ENV_RELEASE)) {
				env.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.ENV_RELEASE);
				doReleaseEnvironment(env);
			}
		}
	}

	/**
	 * Has no guard of its own: calling it directly bypasses the ENV_RELEASE mark, so each call
	 * reaches the strategy.
	 */
	public void doReleaseEnvironment(IRuntimeEnvironment env) {
		if (env == null) return;
		//Get life cycle strategy
		LifeCycleStrategy strategy = findLifeCycleStrategy(env);
		strategy.releaseEnvironment(env);
	}

	
	/* ************ other ************ */

	private LifeCycleStrategy findLifeCycleStrategy(IRuntimeEnvironment request) {
		for (LifeCycleStrategy strategy: registeredLifeCycleStrategies) {
			if (strategy.isApplicableForRequest(request)) {
				return strategy;
			}
		}
		// Unchecked, so it propagates through callers; both job checkers catch it and log it per
		// job.
		throw new CloverServerException("No suitable life-cycle strategy for request: " + request);
	}

	private RunRecordStatusStrategy findStatusStrategy(RunRecord request) {
		for (RunRecordStatusStrategy strategy: registeredStrategies) {
			if (strategy.isApplicableForRequest(request)) {
				return strategy;
			}
		}
		throw new CloverServerException("No suitable status strategy for request: " + request);
	}
	
	/// Spring ////
	
    public void setServletContext(ServletContext context) {
		this.servletContext = context;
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
	public void setLocalExecutionManager(JobRegistry executionManager) {
    	this.localExecutionManager = executionManager;
    	// Also registers this manager on the registry, so the two hold references to each other.
    	executionManager.setExecutionManager(this);
	}


	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource(name="threadPool")
	public void setExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

    public void setRegisteredStrategies(List<RunRecordStatusStrategy> registeredStrategies) {
		this.registeredStrategies = registeredStrategies;
	}

    public void setRegisteredLifeCycleStrategies(List<LifeCycleStrategy> registeredLifeCycleStrategies) {
		this.registeredLifeCycleStrategies = registeredLifeCycleStrategies;
	}


}
