/*
 * Runs job execution commands in three phases. The first assigns a command id, picks the first
 * registered strategy that accepts the command, builds a runtime environment, creates or reloads
 * the run record, then checks and analyzes the request, switching strategy and environment if the
 * analysis changed which strategy applies. The second re-resolves the strategy, rechecks state and
 * hands the environment to the job queue; the third initializes job listeners once per environment
 * and executes it. Each phase sets the job's run id in LogUtils, restores the previous one
 * afterwards, and passes any Throwable to the failure handler.
 */
package com.tordarel.server.job;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.events.types.JobServerEvent;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.misc.AbstractJobCommandEventListener;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.queue.JobQueue;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.util.LogUtils;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Executes job requests using the registered execution strategies.
 */
public class JobExecutor {

	private static Logger log = Logger.getLogger(JobExecutor.class);
	
	public static final String JOB_EXECUTOR_NAME = "jobExecutor";

	/**
	 * One minute in milliseconds, i.e. 60000.
	 */
	public static final long DEFAULT_JOB_TIMEOUT = TimeUnit.MINUTES.toMillis(1);
	/**
	 * awaitInitialization gives up with a TimeoutException once more than 30000 ms have passed,
	 * re-checking the flag after each wait of at most 1000 ms.
	 */
	private static final long INITIALIZATION_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
	private static final long INITIALIZATION_WAIT_INTERVAL = TimeUnit.SECONDS.toMillis(1);
	
	
	/** 
	 * Key for the run record id. 
	 */
	public static final String RUN_ID_KEY = "runId";
	
	/*
	 * Message for execution source
	 */
	private static final String EXEC_SOURCE_MSG_KEY = "MSG_EXEC_SOURCE_WEB_GUI";
	
	public static final String JOB_STARTER_NAME = "JobStarter";

	/**
	 * Supplies the numeric suffix of generated command ids; being atomic, concurrent requests on
	 * one executor never get the same value.
	 */
	private final AtomicLong commandIdCounter = new AtomicLong();
	private ClusterInfoGatherer clusterInfoGatherer;
	private RunRecordManager runRecordHelper;
	private ExecutionFailureHandler executionFailureHandler;
	private JobQueue jobQueue;
	/**
	 * Order matters: findStrategy returns the first entry whose isApplicableForRequest accepts the
	 * command, so earlier entries win over later ones.
	 */
	private List<JobRequestStrategy> registeredStrategies;
	/**
	 * Set by releaseExecutor; both execution phases that check it throw once it is true.
	 */
	private boolean destroyed;
	/**
	 * Set by setInitialized; until then awaitInitialization blocks callers of the first phase.
	 */
	private boolean initialized;
	
	
	/**
	 * Registered on a synchronous command to capture its outcome; the fields are volatile because
	 * they are written by whichever thread delivers job events and read by the thread waiting in
	 * executeJobSync.
	 */
	private class JobCompletionListener extends AbstractJobCommandEventListener {
		private volatile boolean jobDone;
		private volatile RunRecord finalRunRecord;
		
		public boolean isJobDone() {
			return jobDone;
		}
		
		public RunRecord getFinalRunRecord() {
			return finalRunRecord;
		}
		
		@Override
		protected void processJobEvent(JobServerEvent serverEvent) {
			// Only events whose generic type is final end the wait; finalRunRecord is written
			// before the volatile jobDone, so a reader that sees jobDone true also sees the
			// record.
			if (serverEvent.getType().getGenericJobEventType().isFinalEvent()) {
				finalRunRecord = serverEvent.getRunRecord();
				jobDone = true;
			}
		}
	}
	
	/**
	 * Starts the job through executeJobAsync and blocks the calling thread until a final job event
	 * arrives, then returns the response carrying that event's run record instead of the one from
	 * submission.
	 */
	public Response<RunRecord> executeJobSync(User user, JobExecutionCommand request) throws Exception {
		// Assigning the id here, before delegation, keeps it stable: assignCommandId returns early
		// for commands that already have one.
		assignCommandId(request);
		
		// The wait loop below ends only when a job event reaches the listener, so without events
		// it could never finish.
		if (!request.fireEvents()) {
			// checking if events are enabled
			throw new CloverServerException("Can't execute job sychronously with events disabled!");
		}		
		
		final JobCompletionListener jobCompletionListener = new JobCompletionListener();		
		
		// The listener is attached before the job is started so a final event fired early cannot
		// be missed.
		request.addJobEventListener(jobCompletionListener);

		Response<RunRecord> response = executeJobAsync(user, request);
		// A null response means the second phase got no environment or a failure was handled
		// without throwing; there is then nothing to wait for.
		if (response == null) {
			return null;
		}
		
		RunRecord runRecord = response.getBean();
		
		// Nothing in this class notifies the listener's monitor, so each wait returns after its
		// 10-second timeout and the flag is re-read.
		while (!jobCompletionListener.isJobDone()) {
			if (log.isTraceEnabled())
				log.trace("Waiting until job is finished: " + runRecord);
			synchronized (jobCompletionListener) {
				jobCompletionListener.wait(10000);
			}
		}
		
		// Replaces the run record from submission with the one carried by the final event.
		response.setBean(jobCompletionListener.getFinalRunRecord());
	
		return response;
	}
	
	/**
	 * First phase: resolves the strategy, prepares the environment and run record, checks and
	 * analyzes the request, then continues directly with the second phase.
	 */
	public Response<RunRecord> executeJobAsync(User user, JobExecutionCommand command) throws Exception {
		assignCommandId(command);
		command.setUserId(user.getId());
		
		if (log.isDebugEnabled()) log.debug("Executor; request: " + command);
		
		
		// Outside a cluster every job is pinned to this node; a blank required node id is then
		// normalized to null so later code only has to test for null.
		if (!clusterInfoGatherer.isClusterEnabled()) {
			command.setNodeIdRequired(clusterInfoGatherer.getNodeId());
		}
		if (UnicodeBlanks.isBlank(command.getNodeIdRequired())) {
			command.setNodeIdRequired(null);
		}
		
		JobRequestStrategy strategy = findStrategy(command);
		if (log.isDebugEnabled()) log.debug("Using strategy: " + strategy);
		
		// Kept so that a strategy change caused by analyzeRequest can be detected by reference
		// comparison below.
		JobRequestStrategy initialStrategy = strategy;
		
		// local environment object populated by executor
		// it is recreated by the new strategy in case the strategy changes during the request analysis
		IRuntimeEnvironment envi = null;
		
		// The previous run id is restored in finally, so a caller's logging context survives this
		// call.
		Object prevRunId = LogUtils.getRunId();
		try {
			
			if (destroyed) {
				throw new CloverServerException("Executor is already destroyed");
			}

			envi = strategy.createRuntimeEnvironment(user, command);
			
			// Waiting happens after the environment exists, so a TimeoutException still reaches
			// the failure handler together with that environment.
			awaitInitialization();
			
			// valid run record must exist before log phase processing
			if (envi.getJobExecutionCommand().getRunId() == null) {
				// A command without a run id gets a new record from the strategy; otherwise the
				// stored record is reloaded and its node id is updated.
				strategy.createRunRecord(envi);
			} else {
				if (log.isDebugEnabled()) log.debug("Fetching existing run record #" + envi.getJobExecutionCommand().getRunId());
				RunRecord runRecord = runRecordHelper.getDbRunRecord(envi.getJobExecutionCommand().getRunId());
				
				// The required node wins over the suggested one; if neither is set the record's
				// node id becomes null.
				String requiredNode = envi.getJobExecutionCommand().getNodeIdRequired();
				if (requiredNode == null)
					requiredNode = envi.getJobExecutionCommand().getNodeIdSuggested();

				// save the node the job is going to be executed on
				runRecord.setNodeId(requiredNode);
				// The saved record is put back into the environment, which assumes the environment
				// is an AbstractRuntimeEnvironment.
				runRecord = runRecordHelper.updateDbRunRecord(runRecord);
				((AbstractRuntimeEnvironment)envi).setRunRecord(runRecord);
			}
			
			// From here on log output is tagged with this job's run id.
			if (envi.getRunRecord() != null)
				LogUtils.putRunId(envi.getRunRecord().getId());
			
			strategy.prepareJobLogger(envi);
			// The check uses the original user and command, before any execution user is
			// substituted below.
			strategy.checkExecutionPossible(user, command);
			
			// use the execution user of a job starter strategy
			if(strategy instanceof AbstractJobExecutionStarter) {
				// A job starter strategy can run the job as a different user; it is set on the
				// environment before analysis so analyzeRequest already sees it.
				User jobStarterUser = ((AbstractJobExecutionStarter)strategy).getExecutionUser(envi);
				((AbstractRuntimeEnvironment)envi).setUser(jobStarterUser);
			}
			// Analysis may rewrite the command held by the environment, which is why the strategy
			// is resolved again from that command afterwards.
			strategy.analyzeRequest(envi);

			// Strategy can be changed during the request analysis
			strategy = findStrategy(envi.getJobExecutionCommand());
			
			if (initialStrategy != strategy) {
				if (log.isDebugEnabled()) {
					log.debug("Executor: Using new strategy: " + strategy);
					log.debug("Executor: Modified request: " + envi.getJobExecutionCommand());							
				}
				// the strategy is different from the initial one, therefore the previous
				// runtime environment is useless and we need to create the new one.
				envi = strategy.recreateRuntimeEnvironment(envi);
				strategy.checkExecutionPossible(user, command); // request changed during analysis, check again
			}

		} catch (Throwable e) {
			// The handler gets the current strategy, which is the new one if the failure happened
			// after a switch.
			executionFailureHandler.handleExecutionFailure(envi, strategy, e);
		} finally {
			LogUtils.removeRunId(prevRunId);
		}
		// Runs even after a handled failure; with a null environment the second phase simply
		// returns null.
		return executeJobAsync2ndPhase(envi);
	}

	/**
	 * Second phase: resolves the strategy from the environment's command, rejects destroyed
	 * executors and interrupted threads, applies the starter's execution user again and queues the
	 * job.
	 */
	public Response<RunRecord> executeJobAsync2ndPhase(IRuntimeEnvironment envi) throws Exception {
		if (envi != null) {
			JobRequestStrategy strategy = findStrategy(envi.getJobExecutionCommand());
			if (log.isDebugEnabled()) log.debug("Using strategy: " + strategy);
			
			Object prevRunId = LogUtils.getRunId();
			try {
				if (envi.getRunRecord() != null)
					LogUtils.putRunId(envi.getRunRecord().getId());
				
				if (destroyed) {
					throw new CloverServerException("Executor is already destroyed");
				}
				
				// isInterrupted only reads the flag without clearing it, so the interrupt status
				// stays set for later code.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException("Job execution interrupted");
				}

				// use the execution user of a job starter strategy again
				if(strategy instanceof AbstractJobExecutionStarter) {
					// Repeated because this phase re-resolves the strategy from the environment,
					// which may differ from the one used in the first phase.
					User jobStarterUser = ((AbstractJobExecutionStarter)strategy).getExecutionUser(envi);
					((AbstractRuntimeEnvironment)envi).setUser(jobStarterUser);
				}
				strategy.preQueueCheck(envi);
				
				// The queue's response becomes the phase result.
				return jobQueue.addJob(envi, strategy);

			} catch (Throwable e) {
				executionFailureHandler.handleExecutionFailure(envi, strategy, e);
			} finally {
				LogUtils.removeRunId(prevRunId);
			}
		}
		// Reached when there is no environment or a failure was passed to the handler without it
		// throwing.
		return null;
	}
	
	/**
	 * Third phase: initializes job listeners if not yet done for this environment, prepares and
	 * executes the job, and returns the strategy's response.
	 */
	public Response<RunRecord> executeJobAsync3rdPhase(IRuntimeEnvironment envi, JobRequestStrategy strategy) throws Exception {
		Response<RunRecord> response = null;
		Object prevRunId = LogUtils.getRunId();
		try {
			if (envi.getRunRecord() != null)
				LogUtils.putRunId(envi.getRunRecord().getId());
			
			// The mark makes listener initialization happen at most once per environment, even if
			// this phase is entered again for it.
			if (!envi.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.INIT_JOB_LISTENERS)) {
				strategy.preExecuteInitListeners(envi);
				envi.addRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.INIT_JOB_LISTENERS);
			}					
				
			strategy.preExecutePreparation(envi);

			// execute the job execution strategy
			response = strategy.execute(envi);
			
		} catch (Throwable e) {
			// If the failure happened before execute returned, the response stays null.
			executionFailureHandler.handleExecutionFailure(envi, strategy, e);
		} finally {
			LogUtils.removeRunId(prevRunId);
		}
		return response;
	}
	
	/**
	 * Scans in list order and returns the first match; it never returns null but throws when no
	 * strategy applies.
	 */
	private JobRequestStrategy findStrategy(JobExecutionCommand request) {
		for (JobRequestStrategy eachStrategy : registeredStrategies) {
			if (eachStrategy.isApplicableForRequest(request)) {
				return eachStrategy;
			}
		}
		// this is severe server error
		throw new CloverServerException("No suitable executing strategy for request: " + request);
	}

	/**
	 * Commands that already carry an id keep it; otherwise the id is the node id, "_cID_" and the
	 * next counter value, e.g. node "n1" with the counter at 4 gives "n1_cID_5".
	 */
	private void assignCommandId(JobExecutionCommand request) {
		if (request.getCommandId() != null)
			return;
		
		String commandId = clusterInfoGatherer.getNodeId() + "_cID_" + commandIdCounter.incrementAndGet();
		request.setCommandId(commandId);
		if (log.isDebugEnabled())
			log.debug("Executor; commandID created: " + commandId);
	}
	
	/**
	 * Marks the executor destroyed and wakes threads waiting on this monitor; execution phases
	 * that check the flag afterwards throw.
	 */
	public synchronized void releaseExecutor() {
		this.destroyed = true;
		notifyAll();
	}
	
	/**
	 * This method should be called when the server is ready for job executing.
	 */
	public synchronized void setInitialized() {
		this.initialized = true;
		log.info("JobExecutor ready to process requests: " + registeredStrategies);
		// Wakes threads blocked in awaitInitialization so they see the flag without waiting out
		// their interval.
		notifyAll();
	}

	/**
	 * Loops until initialized is set; the deadline is checked before each wait, so a caller can
	 * block slightly over 30 seconds, up to about 31, before the TimeoutException.
	 */
	private void awaitInitialization() throws InterruptedException {
		long timeStamp = System.currentTimeMillis();
		while (!initialized) {
			synchronized (this) {
				if (System.currentTimeMillis() - timeStamp > INITIALIZATION_TIMEOUT) {
					throw new TimeoutException("Executor is not initialized yet");
				}
				if (log.isTraceEnabled())
					log.trace("waiting for initialization ");
				try {
					// Waiting on this releases the monitor, letting setInitialized or
					// releaseExecutor run and notify.
					this.wait(INITIALIZATION_WAIT_INTERVAL);					
				} catch (InterruptedException e) {
					// An interrupt aborts the wait and propagates to the caller instead of
					// retrying.
					throw e;
				}
				
			}
		}
	}
	
	/**
	 * Builds a fresh command from the stored record and runs it through the normal asynchronous
	 * path.
	 */
	public Response<RunRecord> restartJob(User user, RunRecord record, Properties dictionary, Properties jvmParams, String executionGroup) throws Exception {
		JobExecutionCommand request = createRestartCommand(record, dictionary, jvmParams, executionGroup);
		return executeJobAsync(user, request);
	}
	
	private JobExecutionCommand createRestartCommand(RunRecord record, Properties dictionary, Properties jvmParams, String executionGroup) {
		// Subgraphs and subjobflows are rejected before any command is built.
		if (record.getJobType() == JobType.SUBGRAPH || record.getJobType() == JobType.SUBJOBFLOW) {
			throw new CloverServerException("Subgraph and subjobflow cannot be restarted");
		}
		
		// Input dictionaries holding keys that cannot be persisted are rejected, since their
		// values are copied into the new command below.
		if (record.getDictionaryIn() != null && record.getDictionaryIn().hasNonPersistableKeys()) {
			throw new CloverServerException("Job with non serializable dictionary entry cannot be restarted");
		}

		String sandboxCode = record.getSandboxCode();
		String jobFile = record.getJobFile();
		String executionSource = Msg.getMsg(EXEC_SOURCE_MSG_KEY);
		
		// The restarted job reuses the recorded sandbox and job file, with the caller's
		// dictionary, JVM parameters and execution group.
		GraphExecutionCommand command = new GraphExecutionCommand(executionSource, null, sandboxCode, jobFile, null, null, true, dictionary, jvmParams, null);
		command.setExecutionGroup(executionGroup);
		command.setDictionaryValues(record.getDictionaryIn());
		return command;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	/**
	 * The list is used as given; its order decides which strategy findStrategy picks first.
	 */
	public void setRegisteredStrategies(List<JobRequestStrategy> registeredStrategies) {
		this.registeredStrategies = registeredStrategies;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}
	
	@Resource
	public void setExecutionFailureHandler(ExecutionFailureHandler executionFailureHandler) {
		this.executionFailureHandler = executionFailureHandler;
	}

	@Resource
	public void setJobQueue(JobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}
}
