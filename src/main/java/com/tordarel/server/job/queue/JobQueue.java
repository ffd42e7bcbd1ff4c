/*
 * Decides for each submitted job whether to start it now or hold it in a priority queue, and
 * starts held jobs in batches when processQueue is called. A batch holds up to loadStep jobs, and
 * loadStep grows or shrinks with the averaged CPU load. addJob chooses between direct execution,
 * an immediate start and enqueueing, while processQueue samples the CPU and starts either a normal
 * batch or, when core or worker heap usage reaches its limit, a minimal emergency batch.
 * removeJob, forceJobExecution and cleanupJobs take jobs out of the queue by run id or status.
 * init must run after the property setters and before postInit, which restores the load step saved
 * in node settings; each later change of the load step is saved there too. The fields loadStep,
 * currentBatchId and immediateExecutedLoad tie immediate starts in addJob to the batch that
 * processQueue last started.
 */
package com.tordarel.server.job.queue;

import com.tordarel.server.Msg;
import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.commons.system.OperatingSystemBean;
import com.tordarel.server.facade.api.exceptions.JobQueueSizeExeceededException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.job.AbstractJobExecutionStarter;
import com.tordarel.server.job.AbstractJobAborter;
import com.tordarel.server.job.AbstractJobStarter;
import com.tordarel.server.job.JobExecutor;
import com.tordarel.server.job.JobRequestStrategy;
import com.tordarel.server.job.execution.RestJobRunner;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.settings.NodeSettingsManager;
import com.tordarel.server.system.PerformanceCollector;
import com.tordarel.server.worker.WorkerManager;
import com.tordarel.server.worker.errors.WorkerShutdownException;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Queue of submitted jobs which starts them in batches according to CPU load and memory usage.
 *
 * Hidden executions, forced executions and jobs whose request strategy does not support the job queue are executed immediately.
 */
public class JobQueue implements ApplicationContextAware {

	private static final Logger LOG = LogManager.getLogger("JobQueue");
	/**
	 * One static logger is shared by all instances; logStatus passes it a fresh QueueStatistics
	 * snapshot.
	 */
	private final static QueueStatusLogger statusLogger = new QueueStatusLogger();

	public static final String JOB_QUEUE_BEAN_NAME = "jobQueue";

	private static final String GRAPH_EXECUTED_KEY = "MSG_GRAPH_EXECUTED";
	private static final String GRAPH_QUEUE_OVERFLOW_KEY = "MSG_GRAPH_QUEUE_OVERFLOW";
	private static final String GRAPH_QUEUE_NOT_FOUND_KEY = "MSG_GRAPH_QUEUE_NOT_FOUND";
	private static final String GRAPH_QUEUE_JOB_FORCED_KEY = "MSG_GRAPH_QUEUE_JOB_FORCED";
	
	private static final int INITIAL_QUEUE_CAPACITY = 512;

	/**
	 * 3 seconds, i.e. 3000 ms; checkStatusLogInterval writes a status line once the stopwatch
	 * passes this, even if no job was started.
	 */
	private static final long STATUS_LOG_INTERVAL = TimeUnit.SECONDS.toMillis(3);
	
	private boolean enabled;
	/** CPU load limit
	 * ex.: 0.9 means max. 90% of available CPU capacity should be used */
	private double systemCpuLimit;
	/** initial number of jobs started in one step */
	private int initialLoadStep;
	/** minimal number of jobs started in one step */
	private int minLoadStep;
	/** maximal number of jobs started in one step */
	private int maxLoadStep;
	/**
	 * Fraction by which adjustLoadStep grows or shrinks the step, rounded up: with step 4 and 0.5,
	 * an increase gives ceil(6.0)=6 and a decrease gives ceil(2.0)=2.
	 */
	private double loadStepMultiplier;
	/**
	 * A decrease happens only after highLoadCount exceeds this, so with 2 the third consecutive
	 * high-average adjustment lowers the step.
	 */
	private int loadStepDecreaseThreshold;
	/**
	 * Passed by init as the constructor argument of the RollingAverage that holds CPU samples.
	 */
	private int loadStepIncreaseThreshold;
	/**
	 * Ratio of used to maximum core heap at or above which the core counts as low on memory, e.g.
	 * 0.9 means 90%.
	 */
	private double coreHeapUsageLimit;
	private double workerHeapUsageLimit;
	/** CPU load below which a job is started even in emergency mode */
	private double minSystemCpu;
	/**
	 * addJob rejects a queue-bound job with JobQueueSizeExeceededException once this many jobs are
	 * waiting.
	 */
	private int maxQueueSize;
	/**
	 * Decides whether REST jobs and their children are queued when the graph itself gives no
	 * queueable flag.
	 */
	private boolean dataServiceEnabled;
	/**
	 * Milliseconds; if the last CPU sample is at least this old, isCpuLoadDetectionWorking reports
	 * false and processQueue treats the CPU as idle.
	 */
	private int cpuLoadDetectionToleranceDuration;

	/**
	 * Current load step.
	 */
	private volatile int loadStep;
	/**
	 * Count of consecutive adjustLoadStep calls whose average was at or above systemCpuLimit;
	 * emergency mode, a low average or a NaN average resets it.
	 */
	private int highLoadCount = 0;

	/**
	 * Restarted by logStatus, so it measures the time since the last status line.
	 */
	private StopWatch statusStopWatch = StopWatch.createStarted();
	/**
	 * Incremented by startJob and read and zeroed by createStatus, so each status line reports the
	 * starts since the previous one.
	 */
	private AtomicInteger executedJobCount = new AtomicInteger(0);
	/**
	 * Holds the last computed emergency state so that only a change between states is logged.
	 */
	private AtomicBoolean emergencyMode = new AtomicBoolean(false);
	private AtomicBoolean cpuLoadDetectionWorking = new AtomicBoolean(true);
	/**
	 * Written only by isRunningJobsFound and reported in the status line.
	 */
	private int runningJobCount;

	/**
	 * The comparator sets the poll and peek order; iteration over a PriorityBlockingQueue follows
	 * no particular order, which is why removals scan the whole queue.
	 */
	final private Queue<QueuedJob> queue = new PriorityBlockingQueue<QueuedJob>(INITIAL_QUEUE_CAPACITY, new JobQueueComparator());
	/**
	 * Latest CPU sample, or 0 when detection is not working; addJob and processQueue compare it
	 * with systemCpuLimit.
	 */
	private volatile double cpuLoad;
	private RollingAverage loadTracker;
	private CpuLoadSampler cpuLoadMeter;
	/**
	 * First run id of the batch that executeNormalLoad last started; addJob starts further jobs of
	 * that batch at once, and it is null when the queue ran empty or in emergency mode.
	 */
	private volatile Long currentBatchId;
	/**
	 * Filled from the MemoryMXBean on first use and kept from then on.
	 */
	private Long coreHeapMax;

	/** Number of jobs run immediately since the last invocation of processQueue(). */
	private final AtomicInteger immediateExecutedLoad = new AtomicInteger(0);
	private JobExecutor jobExecutor;
	private RunRecordManager runRecordHelper;
	private JobRegistry localExecutionManager;

	private PerformanceCollector performanceCollector;
	private ClusterInfoGatherer clusterInfoGatherer;
	private OperatingSystemBean operatingSystemBean;
	private ApplicationContext applicationContext;
	private WorkerManager workerManager;
	private NodeSettingsManager settingsNodeManager;

	private final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

	/**
	 * Needs loadStepIncreaseThreshold and operatingSystemBean to be set already.
	 */
	public void init() {
		loadTracker = new RollingAverage(loadStepIncreaseThreshold);
		cpuLoadMeter = new CpuLoadSampler(operatingSystemBean);
		
		// Inverted bounds collapse to the minimum: min 5 and max 2 give initial and max both 5.
		if(minLoadStep > maxLoadStep) {
			LOG.error("Wrong values set to CloverDX Server configuration properties 'jobqueue.minLoadStep' and 'jobqueue.maxLoadStep'");
			initialLoadStep = maxLoadStep = minLoadStep;
		} else if(!(minLoadStep <= initialLoadStep && initialLoadStep <= maxLoadStep)) {
			LOG.error("Wrong value set to CloverDX Server configuration property 'jobqueue.initialLoadStep'");
			initialLoadStep = minLoadStep;
		}
	}

	/**
	 * Relies on init having made the bounds consistent; a saved step of 50 with max 10 is replaced
	 * by the initial step, which is saved back.
	 */
	public void postInit() {
		final Integer res = settingsNodeManager.getJobQueueLoadStep();
		loadStep = res == null ? initialLoadStep : res;
		
		if (minLoadStep > loadStep || loadStep > maxLoadStep) {
			LOG.warn("Load step value " + loadStep + " is out of min/max bounds " + minLoadStep + "/" + maxLoadStep);
			
			loadStep = initialLoadStep;
			settingsNodeManager.setJobQueueLoadStep(loadStep);
		}
		
		LOG.debug("Initial load step: " + loadStep);
	}

	/**
	 * @param environment
	 * @param requestStrategy
	 * @return response with the run record of the executed or enqueued job
	 * @throws Exception if there is any problem during immediately executing the job, other jobs does not affect this exception
	 */
	public Response<RunRecord> addJob(IRuntimeEnvironment environment, JobRequestStrategy requestStrategy) throws Exception {
		// A disabled queue or a job that must run directly skips every check, including
		// maxQueueSize.
		if (!enabled || isDirectExecution(environment, requestStrategy)) {
			return jobExecutor.executeJobAsync3rdPhase(environment, requestStrategy);
		}

		// Only waiting jobs count, so while the queue is full even a job that could start at once
		// is rejected.
		if (queue.size() >= maxQueueSize) {
			throwQueueOverflow(environment.getRunRecord());
		}

		QueuedJob qJob = createQueuedJob(environment, requestStrategy);
		// An immediate start returns the executor's response, and its exceptions reach the caller,
		// unlike starts made from the queue through executeSafely.
		if (tryExecuteImmediately(qJob)) {
			LOG.debug(String.format("Job #%d is executed immediately (immediateExecutedLoad=%d).",qJob.getRunId(), immediateExecutedLoad.get()));
			return startJob(qJob);
		} else {
			return enqueue(qJob);
		}
	}

	/**
	 * @param record
	 * @return false when a job was not removed
	 */
	public boolean removeJob(RunRecord record) {
		// Running or finished jobs are never in the queue and are refused; with the queue disabled
		// nothing is ever queued.
		if (!enabled || record.getStatus().isRunningOrFinished()) {
			return false;
		}

		final long runId = record.getId();

		if (LOG.isTraceEnabled()) {
			LOG.trace("JobQueue.removeJob(#" + runId + ")");
		}

		QueuedJob foundJob = null;
		Iterator<QueuedJob> it = queue.iterator();
		while (it.hasNext()) {
			QueuedJob j = it.next();
			if (j.getRunRecord().getId() == runId) {
				foundJob = j;
				break;
			}
		}

		// remove can still fail if processQueue polled the job after the scan, in which case the
		// job is treated as not removed.
		if (foundJob != null && queue.remove(foundJob)) {
			foundJob.getRunRecord().setStartTime(DateUtils.getCurrentTime());

			AbstractJobAborter.logAbortInQueueInfo(foundJob.getRuntimeEnvironment());

			return true;
		} else {
			return false;
		}
	}

	public Response<RunRecord> forceJobExecution(RunRecord record) {
		Response<RunRecord> resp = new Response<RunRecord>(record);

		// Only a record still marked ENQUEUED can be waiting; any other status is answered with
		// the not-found message.
		if (record.getStatus() != Result.ENQUEUED) {
			resp.addMessage(Message.createKeyMsg(Response.MessageType.error, GRAPH_QUEUE_NOT_FOUND_KEY).addParam(record.getId()));
			return resp;
		}

		final long runId = record.getId();

		if (LOG.isTraceEnabled()) {
			LOG.trace("JobQueue.forceJobExecution(#" + runId + ")");
		}

		QueuedJob foundJob = null;
		Iterator<QueuedJob> it = queue.iterator();
		while (it.hasNext()) {
			QueuedJob j = it.next();
			if (j.getRunRecord().getId() == runId) {
				foundJob = j;
				break;
			}
		}

		if (foundJob != null && queue.remove(foundJob)) {
			// The force flag is set on the execution command and, for transformation jobs, the runtime context
			// before starting, and the job is taken out of the queue first so it cannot be started twice.
			foundJob.getRuntimeEnvironment().getJobExecutionCommand().setForceExecution(true);
			if (foundJob.getRuntimeEnvironment() instanceof TransformationJob) {
				((TransformationJob)foundJob.getRuntimeEnvironment()).getRuntimeContext().setForceExecution(true);
			}

			// Start failures are only logged, so the info message below is returned even if the
			// start failed.
			executeSafely(foundJob);

			resp.addMessage(Message.createKeyMsg(Response.MessageType.info, GRAPH_QUEUE_JOB_FORCED_KEY).addParam(record.getId()));
			return resp;
		} else {
			// The job may already have been started by processQueue or removed by another call
			// since its status was read.
			resp.addMessage(Message.createKeyMsg(Response.MessageType.error, GRAPH_QUEUE_NOT_FOUND_KEY).addParam(record.getId()));
			return resp;
		}
	}

	/**
	 * Decides whether there are any jobs waiting for execution and load of CPU/RAM allows to execute them.
	 * If so, it executes the next batch of jobs:<br>
	 * - first 'loadStep' number of jobs is run, following subjobs of the same batch are run regardless of the step<br>
	 * - this step is adjusted with "hysteresis" based on the average CPU load of previous checks<br>
	 * - respects {@link #currentBatchId}, the first run id of the currently executed batch<br>
	 * - in emergency mode (low memory) only a minimal number of jobs is run<br>
	 *
	 */
	public void processQueue() {

		// Per the comment below, null means no new measurement since the last call; cpuLoad keeps
		// the previous value then.
		Double measuredLoad = cpuLoadMeter.getCpuLoad();
		if (measuredLoad != null) {
			cpuLoad = measuredLoad;
		}

		// With working detection but no fresh sample the whole pass is skipped, including the
		// status interval check.
		if (isCpuLoadDetectionWorking()) {

			if (measuredLoad == null) {
				// no new CPU load measurement since last call to this method
				return;
			}

		} else {

			/*
			 * due undetectable CPU load we consider system as idle
			 * (so Job Queue works only based on memory situation)
			 */
			cpuLoad = 0;
		}

		// Samples are kept only while jobs wait; an empty queue clears the average, so idle
		// periods do not raise the next step.
		if (!queue.isEmpty()) {
			loadTracker.addSample(cpuLoad);
		} else {
			loadTracker.clear();
		}

		// The budget of immediate starts in addJob starts again at zero on each pass that gets
		// this far.
		immediateExecutedLoad.set(0);

		// run the next batch of jobs if there is a need to
		if (!queue.isEmpty() && isCpuLoadBelowLimit()) {
			// isEmergencyMode also logs and stores a change between normal and emergency mode.
			if (!isEmergencyMode()) {
				final int executedLoad = executeNormalLoad();
				LOG.debug("Executed load: " + executedLoad);
				if (executedLoad > 0) {
					logStatus();
				}
			} else {
				// if we are in emergency mode -> execute minimal number of jobs regardless of load step and load tracking
				final int executedLowMemoryLoad = executeInEmergencyMode();
				if (executedLowMemoryLoad > 0) {
					LOG.debug("Executed load with low memory: " + executedLowMemoryLoad);
					logStatus();
				} else {
					LOG.debug("Server is low on memory. No job execution necessary.");
				}
			}
		}

		checkStatusLogInterval();
	}

	/**
	 * Called at the end of each pass that got past the sampling checks, so status lines come at
	 * most once per pass.
	 */
	private void checkStatusLogInterval() {

		if (statusStopWatch.getTime() > STATUS_LOG_INTERVAL) {
			logStatus();
		}
	}

	private void logStatus() {

		QueueStatistics status = createStatus();
		statusLogger.log(Level.INFO, status);

		statusStopWatch.reset();
		statusStopWatch.start();
	}

	/**
	 * Running jobs come from the cluster node info, while nonBlockedJobs is the count from the
	 * last isRunningJobsFound call.
	 */
	private QueueStatistics createStatus() {

		QueueStatistics status = new QueueStatistics();
		status.setQueued(queue.size());
		status.setRunningJobs(clusterInfoGatherer.getNodeInfo().getNumOfRunningJobs());
		status.setLoadStep(loadStep);
		status.setCpuUsage(cpuLoad);
		status.setAvgCpu(loadTracker.getAverage());
		status.setCoreLowMem(isCoreLowOnMemory());
		status.setWorkerLowMem(isWorkerLowOnMemory());
		status.setQueueExecutions(highLoadCount);
		status.setStarted(executedJobCount.getAndSet(0));
		status.setNonBlockedJobs(runningJobCount);

		return status;
	}

	/**
	 * Cleans up queue from jobs, which are no more ENQUEUED.
	 */
	public void cleanupJobs() {
		// Obsolete jobs are collected first and removed afterwards, so the queue is not changed
		// while it is iterated.
		List<QueuedJob> obsolete = new ArrayList<>();

		for (QueuedJob j : queue) {
			if (j.getRunRecord().getStatus() != Result.ENQUEUED) {
				obsolete.add(j);
			}
		}

		List<QueuedJob> removed = new ArrayList<>();
		for (QueuedJob j : obsolete) {
			// A job polled meanwhile by processQueue fails to be removed and is left out of the
			// log line.
			if (queue.remove(j)) {
				removed.add(j);
			}
		}

		if (removed.size() > 0) {
			final StringBuilder builder = new StringBuilder();
			builder.append("Cleaned up jobs: [");
			for (QueuedJob j : removed) {
				builder.append("#").append(j.getRunId()).append("/").append(j.getRunRecord().getStatus().toString()).append(", ");
			}
			builder.append("]");

			LOG.warn(builder.toString());
		}
	}

	private boolean isEmergencyMode() {
		// Low memory on either the worker or the core is enough.
		final boolean em = (isWorkerLowOnMemory() || isCoreLowOnMemory());

		// compareAndSet(!em, em) succeeds only when the state flips, so each entry and exit is
		// logged once, not on every call.
		if (emergencyMode.compareAndSet(!em, em)) {
			if (em) {
				LOG.warn("Entering emergency mode (workerLowMemory: {}, coreLowMemory: {}", isWorkerLowOnMemory(), isCoreLowOnMemory());
			} else {
				LOG.info("Leaving emergency mode.");
			}
		}
		return emergencyMode.get();
	}

	public boolean isCpuLoadDetectionWorking() {

		// Holds the age of the last sample in milliseconds, not a time stamp: with a tolerance of
		// 10000 and a sample 12000 ms old, detection counts as not working.
		long lastSampleTime = System.currentTimeMillis() - cpuLoadMeter.getLastSampleTime();

		boolean working = lastSampleTime < cpuLoadDetectionToleranceDuration;

		// Logs only on a change of state, as in isEmergencyMode.
		if (cpuLoadDetectionWorking.compareAndSet(!working, working)) {
			if (working) {
				LOG.info("Job Queue uses cpu load measurements again, last valid cpu load measurement was {} millis ago", lastSampleTime);
			} else {
				LOG.warn("Job Queue no longer considers cpu load because measurement is not working, last valid cpu load measurement was {} millis ago", lastSampleTime);
			}
		}
		return cpuLoadDetectionWorking.get();
	}

	/**
	 * Hidden and forced executions are checked first, so they bypass the queue whatever the
	 * strategy or graph flag says.
	 */
	private boolean isDirectExecution(IRuntimeEnvironment environment, JobRequestStrategy strategy) {

		// no queueing for hidden executions
		if (environment.getJobExecutionCommand().isHiddenExecution()) {
			return true;
		}
		// no queuing if forced by the user
		if (environment.getJobExecutionCommand().isForceExecution()) {
			return true;
		}

		// For other jobs a strategy without queue support runs directly, then the graph's
		// queueable flag decides, and without a flag the job is queued.
		if (!(strategy instanceof RestJobRunner) && !isChildOfRestJob(environment)) {

			// no queuing if strategy is not job-queue aware
			if (!strategy.isJobQueueSupported()) {
				return true;
			}

			Boolean graphQueueable = getGraphQueueable(environment);
			if (graphQueueable != null) {
				return !graphQueueable;
			}

		} else { // REST job or a job started by a REST job

			/*
			 * unless the graph decides otherwise, it is queued only
			 * when data services are enabled
			 */

			Boolean graphQueueable = getGraphQueueable(environment);
			if (graphQueueable != null) {
				return !graphQueueable;
			}

			// REST jobs without a graph flag run directly unless data services are enabled.
			return !dataServiceEnabled;
		}

		return false;
	}

	/**
	 * Returns null, meaning no preference, for environments that are not a TransformationJob or
	 * that have no graph runtime context.
	 */
	private Boolean getGraphQueueable(IRuntimeEnvironment environment) {

		if (environment instanceof TransformationJob) {

			GraphRuntimeContext rCtx = ((TransformationJob) environment).getGraphRuntimeContext();
			return rCtx != null ? rCtx.isQueueable() : null;
		} else {
			return null;
		}
	}

	/**
	 * Looks the root run id up only among running jobs in the local registry, so a root that is
	 * not registered there makes this false.
	 */
	private boolean isChildOfRestJob(IRuntimeEnvironment re) {
		if (re.getJobExecutionCommand().getRootRunId() != null) {
			final Long rootRunId = re.getJobExecutionCommand().getRootRunId();
			Map<Long, IRuntimeEnvironment> runningJobsUnmodifiable = localExecutionManager.getRunningJobsUnmodifiable();

			if (runningJobsUnmodifiable.containsKey(rootRunId) && runningJobsUnmodifiable.get(rootRunId).getJobExecutionCommand().getJobType() == JobType.RESTJOB) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two ways to start at once: a job of the current batch, with no count limit, or any job while
	 * the queue is empty and the counter is below loadStep.
	 */
	private boolean tryExecuteImmediately(QueuedJob qJob) {
		if (isCpuLoadBelowLimit() && !isEmergencyMode()) {
			if (isCurrentBatch(qJob)) {
				// Jobs of the current batch also use up the budget that the empty-queue case
				// checks.
				immediateExecutedLoad.incrementAndGet();
				return true;
			} else if (queue.isEmpty() && immediateExecutedLoad.getAndIncrement() < loadStep) {
				return true;
			}
		}
		return false;
	}

	private Response<RunRecord> enqueue(QueuedJob qJob) {
		LOG.debug("Job enqueued (#" + qJob.getRunId() + ", queue size=" + queue.size() + ")");

		AbstractJobExecutionStarter.logSubmitToQueueInfo(qJob.getRuntimeEnvironment());

		// The status is set before the job is added, because cleanupJobs and forceJobExecution
		// treat jobs that are not ENQUEUED as obsolete or absent.
		qJob.getRunRecord().setStatus(Result.ENQUEUED);
		// The database record is updated only for commands marked as having a persistent run
		// record.
		if (qJob.getRuntimeEnvironment().getJobExecutionCommand().isPersistentRunRecord()) {
			runRecordHelper.updateDbRunRecord(qJob.getRunRecord(), true);
		}
		queue.add(qJob);

		return createQueuedResponse(qJob.getRunRecord());
	}

	private int executeInEmergencyMode() {
		// Clearing the average, the high-load count and the batch id means normal mode later
		// starts its step adjustment afresh and addJob does not treat new jobs as part of an old
		// batch.
		loadTracker.clear();
		highLoadCount = 0;
		currentBatchId = null;
		
		// execute at most minLoadStep jobs while there are no running jobs;
		// if nothing was executed and CPU load is low, execute one job
		final int minStep = minLoadStep;
		
		int executedLoad = 0;
		QueuedJob qJob = null;
		
		// The running-jobs check is repeated before every start, so at most minLoadStep jobs
		// start, and only while none count as running.
		while (!isRunningJobsFound() && executedLoad < minStep && (qJob = queue.poll()) != null) {
			LOG.info("Executing in emergency mode: #" + qJob.getRunId());
			executeSafely(qJob);			
			executedLoad++;
		}
		
		// If nothing could start, one job still starts when CPU load is below minSystemCpu, e.g.
		// 0.05 load against a 0.1 threshold.
		if (cpuLoad < minSystemCpu && executedLoad == 0) {
			if ((qJob = queue.poll()) != null) { // nothing was executed above and cpu load is low
				LOG.info("Executing in emergency mode due low CPU load: #" + qJob.getRunId());
				executeSafely(qJob);			
				executedLoad++;
			}			
		}
		
		return executedLoad;
	}

	private boolean isRunningJobsFound() {

		// Starts from all registered run ids and removes those that should not block emergency
		// execution; the ids are copied so the removals do not touch the registry's map.
		Map<Long, IRuntimeEnvironment> runningJobsUnmodifiable = localExecutionManager.getRunningJobsUnmodifiable();
		Set<Long> runIds = new HashSet<>(runningJobsUnmodifiable.keySet());

		for (IRuntimeEnvironment re : runningJobsUnmodifiable.values()) {
			// The branches are checked in order, so an enqueued partition worker or subjob is
			// handled by the first branch.
			if (re.getRunRecord().getStatus() == Result.ENQUEUED) {
				// queued job and its non-subjob ancestors do not count as running
				runIds.remove(re.getRunRecord().getId());
				runIds.removeAll(getRunningAncestorIds(re, runningJobsUnmodifiable));
			} else if (re.getRunRecord().getExecutionType() == RunRecord.ExecutionType.PARTITION_WORKER || re.getJobType().isSubJob()) {
				// worker jobs and subjobs do not count as running
				runIds.remove(re.getRunRecord().getId());
			} else if (!Objects.equals(re.getRunRecord().getNodeId(), clusterInfoGatherer.getNodeId())) {
				// non-local jobs and their non-subjob ancestors are not considered as running
				runIds.remove(re.getRunRecord().getId());
				runIds.removeAll(getRunningAncestorIds(re, runningJobsUnmodifiable));
			} else {// local job counts as running, its non-subjob ancestors do not
				runIds.removeAll(getRunningAncestorIds(re, runningJobsUnmodifiable));
			}
		}

		// the remaining jobs are considered as running
		runningJobCount = runIds.size();
		if (!runIds.isEmpty()) {
			LOG.trace("Running jobs found: " + runIds);
			return true;
		} else {
			LOG.trace("No running jobs found");
			return false;
		}
	}
	
	/**
	 * Walks up the parentRunId chain through running jobs and collects the ids of ancestors that
	 * are not subjobs, skipping subjobs but walking past them; for job A, subjob B under A and C
	 * under B, a call for C returns [A].
	 */
	private List<Long> getRunningAncestorIds(IRuntimeEnvironment re, Map<Long, IRuntimeEnvironment> runningJobs) {
		List<Long> runIds = new ArrayList<>();
		Long parentRunId = null;
		while ((parentRunId = re.getRunRecord().getParentRunId()) != null) {
			re = runningJobs.get(parentRunId);
			if (re != null) {
				// skip subJobs in running hierarchy
				if (!isSubJob(re)) {
					runIds.add(parentRunId);
				}
			} else {
				// parent already finished
				break;
			}
		}
		return runIds;
	}

	private int executeNormalLoad() {
		// The step is adjusted before the batch, so this batch already uses the new size.
		adjustLoadStep();
		int executedLoad = 0;
		currentBatchId = null;

		QueuedJob qJob;
		while ((qJob = queue.poll()) != null) {

			if (currentBatchId == null) {
				currentBatchId = qJob.getFirstRunId();
			}

			executeSafely(qJob);
			++executedLoad;
			QueuedJob peek = queue.peek();
			// Subjobs of the same batch that follow in the queue are started beyond the step
			// limit: with step 2, a job of batch 7 followed by three subjobs of batch 7 starts
			// four jobs before the limit is checked.
			if (peek != null && peek.getFirstRunId() == currentBatchId && peek.isSubJob()) { //we ignore the loadStep if the following jobs are sub jobs of the same batch
				continue;
			}
			// Without such subjobs, the loop stops after exactly loadStep starts, e.g. 3 for step
			// 3.
			if (executedLoad >= loadStep) {
				break;
			}
		}

		// qJob is null only if the loop ended with an empty poll; after a break, currentBatchId
		// stays set so addJob can start more jobs of that batch.
		if (qJob == null) { // queue is empty
			loadTracker.clear();
			currentBatchId = null;
		}
		return executedLoad;
	}

	private void adjustLoadStep() {
		// A NaN average fails both comparisons and falls to the last branch, which only resets the
		// high-load count.
		final double avgLoad = loadTracker.getAverage();

		if (avgLoad < systemCpuLimit) {
			// Grows by the multiplier, rounded up and capped at maxLoadStep: step 1 with 0.25
			// gives ceil(1.25)=2.
			final int newLoadStep = Math.min((int) Math.ceil(loadStep * (1 + loadStepMultiplier)), maxLoadStep);

			// increase the load if the average load is below limit
			if (newLoadStep != loadStep) {
				LOG.debug("Load step increased (!): " + loadStep + " -> " + newLoadStep);

				settingsNodeManager.setJobQueueLoadStep(newLoadStep);
				loadStep = newLoadStep;
			}

			loadTracker.clear();
			highLoadCount = 0;
		} else if (!Double.isNaN(avgLoad)) {
			highLoadCount++;

			// otherwise reduce the load if the load average is high for more than loadStepDecreaseThreshold iterations
			if (highLoadCount > loadStepDecreaseThreshold) {
				// Shrinks by the multiplier, rounded up and floored at minLoadStep: step 4 with
				// 0.25 gives 3, while step 1 gives ceil(0.75)=1 and stays unchanged.
				final int newLoadStep2 = Math.max((int) Math.ceil(loadStep * (1 - loadStepMultiplier)), minLoadStep);

				if (newLoadStep2 != loadStep) {
					LOG.debug("Load step decreased (!): " + loadStep + " -> " + newLoadStep2);

					settingsNodeManager.setJobQueueLoadStep(newLoadStep2);
					loadStep = newLoadStep2;
				}
				loadTracker.clear();
				highLoadCount = 0;
			}

		} else {
			highLoadCount = 0;
		}
	}

	/**
	 * Throwable is caught so one failing job does not stop a batch; the job has already left the
	 * queue and is not put back.
	 */
	private void executeSafely(QueuedJob qJob) {
		try {
			startJob(qJob);
		} catch (Throwable e) {
			LOG.warn("Job execution #" + qJob.getRunId() + "failed.", e);
		}
	}

	private Response<RunRecord> startJob(QueuedJob qJob)
			throws Exception {
		// An unsupported strategy is only logged; the job is still started.
		if (!(qJob.getQueueHelper() instanceof AbstractJobStarter)) {
			LOG.error(String.format("Unsupported starting strategy '%s' used in the Job Queue (#%d).",
					qJob.getQueueHelper().getClass().getName(), qJob.getRunId()));
		}

		LOG.debug("Job started (#" + qJob.getRunId() + "-" + qJob.getRuntimeEnvironment().getJobType() + ", queue size=" + queue.size() + ")");

		executedJobCount.incrementAndGet();
		return jobExecutor.executeJobAsync3rdPhase(qJob.getRuntimeEnvironment(), qJob.getQueueHelper());
	}

	private boolean isCpuLoadBelowLimit() {
		return cpuLoad < systemCpuLimit;
	}

	public boolean isWorkerLowOnMemory() {
		PerformanceCollector.PerformanceRecord lastPerf = performanceCollector.getLastPerformanceRecord();

		final Long usage = lastPerf != null ? lastPerf.getWorkerHeapUsage() : null;
		final Long max = getWorkerHeapMax();

		// Missing data, such as no performance record, no worker state or a shut-down worker,
		// counts as not low; e.g. usage 900 of max 1000 with limit 0.9 gives 0.9 and counts as
		// low.
		if (usage != null && max != null) {
			return (usage / (double) max) >= workerHeapUsageLimit;
		} else {
			return false;
		}
	}

	public boolean isCoreLowOnMemory() {
		PerformanceCollector.PerformanceRecord lastPerf = performanceCollector.getLastPerformanceRecord();
		final Long usage = lastPerf != null ? lastPerf.getCoreHeapUsage() : null;
		final long max = getCoreHeapMax();

		// MemoryUsage.getMax returns -1 when the maximum is undefined, so only a positive maximum
		// is used.
		if (usage != null && max > 0) {
			return (usage / (double) max) >= coreHeapUsageLimit;
		} else {
			return false;
		}
	}

	private long getCoreHeapMax() {
		if (coreHeapMax == null) {
			coreHeapMax = memoryMXBean.getHeapMemoryUsage().getMax();
		}
		return coreHeapMax;
	}

	private Long getWorkerHeapMax() {
		try {
			// A missing worker state or a WorkerShutdownException yields null, which
			// isWorkerLowOnMemory reads as not low.
			if (workerManager.getWorkerState() == null) {
				return null;
			} else {
				return workerManager.getWorkerState().getStatus().getMaxHeapMemory();
			}
		} catch (WorkerShutdownException e) {
			return null;
		}
	}

	private boolean isCurrentBatch(QueuedJob qJob) {
		// The volatile field is read once so the null check and the comparison see the same value.
		final Long batch = currentBatchId;
		return batch != null ? qJob.getFirstRunId() == batch : false;
	}

	private QueuedJob createQueuedJob(IRuntimeEnvironment environment, JobRequestStrategy requestStrategy) {
		// Looks up the bean named enqueuedJob from the Spring context, passing the environment and
		// strategy as its arguments.
		return (QueuedJob) applicationContext.getBean("enqueuedJob", environment, requestStrategy);
	}

	/**
	 * Rounds to whole percent, e.g. 0.456 gives "46%"; NaN, as from an empty average, prints as
	 * "NaN".
	 */
	static String formatPercent(double nbr) {
		if (!Double.isNaN(nbr)) {
			return String.format("%.0f%%", nbr * 100);
		} else {
			return "NaN";
		}
	}

	private static Response<RunRecord> createQueuedResponse(RunRecord record) {
		Response<RunRecord> resp = new Response<RunRecord>(record);
		// The info message carries the run id and the submit time.
		resp.addMessage(Message.createKeyMsg(Response.MessageType.info, GRAPH_EXECUTED_KEY).addParam(record.getId()).addParam(record.getSubmitTime()));
		return resp;
	}

	private static void throwQueueOverflow(RunRecord record) {
		// The exception message is resolved through Msg from the overflow key with run id and
		// submit time.
		throw new JobQueueSizeExeceededException(Msg.getMsg(Message.createKeyMsg(Response.MessageType.error, GRAPH_QUEUE_OVERFLOW_KEY)
				.addParam(record.getId()).addParam(record.getSubmitTime())));
	}

	private static boolean isSubJob(IRuntimeEnvironment re) {
		return re.getJobExecutionCommand().getJobType().isSubJob();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setSystemCpuLimit(double systemCpuLimit) {
		this.systemCpuLimit = systemCpuLimit;
	}

	public double getSystemCpuLimit() {
		return systemCpuLimit;
	}

	public void setInitialLoadStep(int initialLoadStep) {
		this.initialLoadStep = initialLoadStep;
	}

	public void setLoadStepMultiplier(double loadStepMultiplier) {
		this.loadStepMultiplier = loadStepMultiplier;
	}

	public void setLoadStepDecreaseThreshold(int loadStepDecreaseThreshold) {
		this.loadStepDecreaseThreshold = loadStepDecreaseThreshold;
	}

	public void setLoadStepIncreaseThreshold(int loadStepIncreaseThreshold) {
		this.loadStepIncreaseThreshold = loadStepIncreaseThreshold;
	}

	public void setMinLoadStep(int minLoadStep) {
		this.minLoadStep = minLoadStep;
	}

	public int getMinLoadStep() {
		return minLoadStep;
	}

	public void setMaxLoadStep(int maxLoadStep) {
		this.maxLoadStep = maxLoadStep;
	}

	public int getMaxLoadStep() {
		return maxLoadStep;
	}

	public void setCoreHeapUsageLimit(double coreHeapUsageLimit) {
		this.coreHeapUsageLimit = coreHeapUsageLimit;
	}

	public double getCoreHeapUsageLimit() {
		return coreHeapUsageLimit;
	}

	public void setWorkerHeapUsageLimit(double workerHeapUsageLimit) {
		this.workerHeapUsageLimit = workerHeapUsageLimit;
	}

	public double getWorkerHeapUsageLimit() {
		return workerHeapUsageLimit;
	}

	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public void setMinSystemCpu(double minSystemCpu) {
		this.minSystemCpu = minSystemCpu;
	}

	public void setDataServiceEnabled(boolean enabled) {
		this.dataServiceEnabled = enabled;
	}

	public void setCpuLoadDetectionToleranceDuration(int cpuLoadDetectionToleranceDuration) {
		this.cpuLoadDetectionToleranceDuration = cpuLoadDetectionToleranceDuration;
	}

	public int getCpuLoadDetectionToleranceDuration() {
		return cpuLoadDetectionToleranceDuration;
	}

	@Resource
	public void setJobExecutor(JobExecutor jobExecutor) {
		this.jobExecutor = jobExecutor;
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
	public void setPerfomanceCollector(PerformanceCollector performanceCollector) {
		this.performanceCollector = performanceCollector;
	}

	@Resource
	public void setClusterInfoGatherer(ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
		// Also registers this queue with the gatherer, so each side holds a reference to the
		// other.
		clusterInfoGatherer.setJobQueue(this);
	}

	@Resource
	public void setOperatingSystemBean(OperatingSystemBean operatingSystemBean) {
		this.operatingSystemBean = operatingSystemBean;
	}

	@Resource
	public void setWorkerManager(WorkerManager workerManager) {
		this.workerManager = workerManager;
	}

	@Resource
	public void setSettingsNodeManager(NodeSettingsManager settingsNodeManager) {
		this.settingsNodeManager = settingsNodeManager;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

}
