/*
 * Releases the runtime environment of a transformation job once it ends or is forced out.
 * doReleaseEnvironment kills non-daemon child runs, calls the visitor's pre- and post-release
 * callbacks, aborts a handle that is still running, derives the final run record from graph
 * tracking, then logs, stores and persists it. It then frees the concurrency slot and hands graph
 * freeing, tracking release and temp-file cleanup to a pooled task, waiting for it up to a
 * configured timeout. afterRelease closes remote and worker-local edge streams in both directions,
 * waits for tracking and job listeners, and releases the job logger. removeFromRunning forces a
 * release through executionManager when the job has been silent longer than a configured interval,
 * and runtime-environment marks let a repeated release skip steps that already ran.
 */
package com.tordarel.server.job.execution;

import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.AbstractJobCommandEventListener;
import com.tordarel.server.facade.api.misc.IExecutionVisitor;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.authority.RunHandle;
import com.tordarel.server.authority.TrackingFactory;
import com.tordarel.server.job.AbstractLifeCycleStrategy;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.utils.LogUtils;
import com.tordarel.server.utils.PairKey;
import com.tordarel.server.utils.edge.RemoteEdgeBuffer;
import com.tordarel.server.worker.WorkerOperations;
import com.tordarel.server.commons.concurrent.JobReleaseTask;
import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.worker.commons.cluster.WorkerEdgeId;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;
import com.tordarel.server.worker.commons.utils.DateUtils;
import com.tordarel.server.worker.commons.utils.ExecUtils;
import com.tordarel.server.worker.commons.utils.RemoteEdgeUtils;
import com.tordarel.server.worker.commons.utils.io.DeferredCloseInputStream;
import com.tordarel.server.worker.commons.utils.io.IOUtils;
import com.tordarel.server.worker.commons.utils.io.StreamCloser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.graph.runtime.jmx.GraphError;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.formatter.TimeIntervalUtils;
import org.jetel.util.stream.CloseOnceOutputStream;
import org.jetel.util.string.UnicodeBlanks;

/**
 * Applies only to TransformationJob environments; the injected thread pool runs the abort and
 * release work so the releasing thread waits only up to a bounded time.
 */
public class RuntimeEnvReleaseStrategy extends AbstractLifeCycleStrategy {
	
	/**
	 * Configuration key for the wait, in milliseconds, on the pooled release task in
	 * doReleaseEnvironment.
	 */
	private static final String releaseThreadTimeoutProperty = "job.release.thread.timeout";

	/**
	 * Configuration key for the idle time, in milliseconds, after which removeFromRunning forces a
	 * release.
	 */
	static final String forcedReleaseIntervalProperty = "jobs.forced.runtime.env.release.interval";

	private static Logger log = Logger.getLogger(RuntimeEnvReleaseStrategy.class);
	
	/**
	 * Used by both abortJob and doReleaseEnvironment without a null check, so it must be injected
	 * before any release runs.
	 */
	protected ExecutorService threadPool;
	
	@Override
	public boolean isApplicableForRequest(IRuntimeEnvironment env) {
		if (env instanceof TransformationJob) {
			return true;
		}
		return false;
	}

	/**
	 * Each guarded step checks its mark, runs, then adds the mark, so calling release again
	 * resumes without repeating callbacks, kills or persistence; the slot release and the pooled
	 * cleanup still depend on a non-null run record.
	 */
	@Override
	protected void doReleaseEnvironment(IRuntimeEnvironment env) {
		
		TransformationJob job = (TransformationJob) env;
		
		cancelExecutionStart(job);
		
		if (!env.isRuntimeEnvMark(Mark.OPENING_MESSAGES_LOGGED)) {
			@SuppressWarnings("unchecked")
			Set<Long> childrenDaemons = job.collectRunIds(null, true);
			if (childrenDaemons.size()>0) {
				log.info("Daemon children still running: "+childrenDaemons);
			}
			
			env.addRuntimeEnvMark(Mark.OPENING_MESSAGES_LOGGED);
		}
		
		if (!env.isRuntimeEnvMark(Mark.NON_DEAMON_CHILDREN_KILLED)) {
			@SuppressWarnings("unchecked")
			Set<Long> children = job.collectRunIds(null, false);
			if (children.size()>0) {
				log.debug("Cleaning up children ...");
				for(Long childId: children) {
					try {
						log.debug("Cleaning up child job: "+childId);
						// A failure for one child is logged and the loop moves on; the mark is
						// added afterwards regardless, so failed kills are not retried.
						RunRecord childRecord = job.getRunRecord2(childId);
						jobKiller.killJob(job.getUser(), childRecord, false);
					} catch (Exception e) {
						log.error("Could not cleanup child job", e);
					}
				}
			}
			
			env.addRuntimeEnvMark(Mark.NON_DEAMON_CHILDREN_KILLED);
		}

		// Read before the null check below, so the callback, timeout and listener steps above it
		// still run for an environment with no run record.
		final RunRecord runRecord = env.getRunRecord();

		final RunHandle runHandle = job.getRuntime();

		if (!env.isRuntimeEnvMark(Mark.VISITOR_PRE_RELEASE_CALLED)) {
			IExecutionVisitor executionVisitor = job.getGraphExecutionCommand().getExecutionVisitor();
			if (executionVisitor != null) {
				if (log.isDebugEnabled()) {
					log.debug("call " + executionVisitor + "#preRelease() callback method");
				}
				try {
					executionVisitor.preRelease(job);
				} catch (Exception e) {
					log.error("error execute " + executionVisitor + "#preRelease() callback method", e);
				}
			}
			env.addRuntimeEnvMark(Mark.VISITOR_PRE_RELEASE_CALLED);
		}
		
		if (!env.isRuntimeEnvMark(Mark.TIMEOUT_JOBS_CANCELED)) {
			graphTimeoutManager.cancelAllTimeoutJobs(job);
			env.addRuntimeEnvMark(Mark.TIMEOUT_JOBS_CANCELED);
		}
		
		if (!env.isRuntimeEnvMark(Mark.CHILDREN_EVENTS_LISTENER_REMOVED)) {
			eventNotificator.removeListener(job.getChildrenEventsCollector());
			env.addRuntimeEnvMark(Mark.CHILDREN_EVENTS_LISTENER_REMOVED);
		}

		// Without a run record nothing below runs: no final status, no slot release and no pooled
		// cleanup.
		if (runRecord == null) {
			log.debug(new IllegalStateException("empty env! " + job));
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Releasing runtime environment #" + runRecord.getId());
		}

		// The working record is replaced by updateRunRecord results and is only stored on the job
		// by setRunRecord further down.
		RunRecord finalRunRecord = runRecord.createCopy();

		if (runHandle != null && runHandle.isRunning()) {
			if (log.isTraceEnabled()) {
				log.trace("cleaning up watchdog");
			}

			Result result = runHandle.getStatus();

			// Only a RUNNING or READY handle is aborted, and WATCHDOG_CHECKED limits this to one
			// abort attempt per environment.
			if (Result.RUNNING == result || Result.READY == result) {
				if (!job.isRuntimeEnvMark(Mark.WATCHDOG_CHECKED)) {
					if (log.isDebugEnabled()) {
						log.debug("Job is still running - aborting it");
					}
					abortJob(runHandle, runRecord.getId());
					job.addRuntimeEnvMark(Mark.WATCHDOG_CHECKED);
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("current RunRecord " + finalRunRecord.getStatus());
			}

			// A record that already has a stop status keeps it; otherwise the result is rebuilt
			// from tracking.
			if (!finalRunRecord.getStatus().isStop()) {
				TrackingGraph trackingGraph = null;
				GraphError graphError = null;
				// Stays UNKNOWN when tracking cannot be fetched, since that failure is logged and
				// not rethrown.
				result = Result.UNKNOWN;
				GraphTracking tracking = null;
				try {
					tracking = runHandle.getGraphTracking();
				} catch (Throwable e) {
					log.error("Cannot get graph tracking", e);
				}

				if (tracking != null) {
					try {
						// A failure building the tracking graph leaves it null, but the result is
						// still read from tracking.
						trackingGraph = TrackingFactory.buildGraph(tracking, env.getRunRecord().getNodeId());
					} catch (Exception e) {
						log.warn("cannot create tracking data structure: " + e.getMessage(), e);
						trackingGraph = null;
					}
					
					result = tracking.getResult();
					if (log.isTraceEnabled()) {
						log.trace("Final WatchDog status " + result);
					}

					if (Result.ERROR == result) {
						graphError = tracking.getGraphError();
					}
					// A non-stop final status is replaced; for example RUNNING after a timed-out
					// abort becomes ABORTED when an abort was requested, otherwise ERROR.
					if (!result.isStop()) {
						log.warn("Invalid final WatchDog status: " + result);
						result = job.isAbortRequestFlag() ? Result.ABORTED : Result.ERROR;
					}
				}

				finalRunRecord = runRecordHelper.updateRunRecord(finalRunRecord, result, graphError, trackingGraph);
			}

		} else if(RunRecord.ExecutionType.MASTER != job.getGraphExecutionCommand().getExecutionType()
				&& !finalRunRecord.getStatus().isStop()){
			// Reached when there is no running handle, the execution type is not MASTER and the
			// record has no stop status; a job that never became ready but had an abort requested
			// counts as ABORTED, anything else is stored as UNKNOWN.
			Result result = Result.UNKNOWN;
			if (!job.isReady() && job.isAbortRequestFlag()) {
				result = Result.ABORTED;
				if (log.isDebugEnabled()) {
					log.debug("Job aborted before it was fully started");
				}
			} else {
				log.warn("Watchdog inaccessible");
			}
			if (log.isDebugEnabled()) {
				log.debug("Final status " + result + " " + job);
			}
			finalRunRecord = runRecordHelper.updateRunRecord(finalRunRecord, result, null, null);
		}

		// make sure this block is not executed more times
		if (!env.getJobExecutionCommand().isHiddenExecution() && !env.isRuntimeEnvMark(Mark.CLOSING_MESSAGES_LOGGED)) {

			if (log.isDebugEnabled()) {
				WorkerOperations worker = job.getWorkerState();
				if (worker != null && !worker.isReady() ) {
					if (log.isDebugEnabled()) {
						log.debug("Worker '" + worker.getName() + "' is not running anymore. Job monitoring is interrupted.");
					}
				}
			}
			
			// Hidden executions skip the finish log, and the error message is logged only when it
			// is not blank.
			logJobFinished(log, finalRunRecord);

			if(!UnicodeBlanks.isBlank(finalRunRecord.getErrMessage())) {
				ExceptionUtils.logHighlightedMessage(log, LogUtils.persistedErrorToLoggedError(finalRunRecord.getErrMessage(), finalRunRecord.getJobType()));
			}
			
			LogUtils.logMemoryStatus(log);

			env.addRuntimeEnvMark(Mark.CLOSING_MESSAGES_LOGGED);

		}

		//save finalRunRecord into job
		job.setRunRecord(finalRunRecord);

		// Persisted at most once per environment; a non-persistent record is only kept on the job.
		if (finalRunRecord.isPersistent() && !env.isRuntimeEnvMark(Mark.RUNRECORD_PERSISTED)) {
			runRecordHelper.updateDbRunRecord(finalRunRecord);
			env.addRuntimeEnvMark(Mark.RUNRECORD_PERSISTED);
		}
		
		// Not guarded by a mark, so each call that gets past the null-record check releases the
		// slot.
		concurrentGraphManager.releaseSlot(job);
		
		if (!env.isRuntimeEnvMark(Mark.VISITOR_POST_RELEASE_CALLED)) {
			IExecutionVisitor executionVisitor = job.getGraphExecutionCommand().getExecutionVisitor();
			if (executionVisitor != null) {
				if (log.isDebugEnabled()) {
					log.debug("call " + executionVisitor + "#postRelease() callback method");
				}
				try {
					executionVisitor.postRelease(job);
				} catch (Exception e) {
					log.error("error execute " + executionVisitor + "#postRelease() callback method", e);
				}
			}
			env.addRuntimeEnvMark(Mark.VISITOR_POST_RELEASE_CALLED);
		}
		
		// Both flags are computed on the calling thread before submission and captured by the
		// pooled task.
		final boolean hasGraph = job.getGraph() != null;
		// Temp-file cleanup is skipped when there is no runtime context or edge debugging is on.
		final boolean afterExecutionCleanupNeeded = job.getGraphRuntimeContext() != null && !job.getGraphRuntimeContext().isEdgeDebugging();
		
		if (!env.isRuntimeEnvMark(Mark.RELEASING_THREAD_EXECUTED)) {
			// The mark is added right after submitting, so the task is submitted only once even if
			// the wait below times out or fails.
			Future<?> f = threadPool.submit(new JobReleaseTask("JobRelease_" + finalRunRecord.getId(), finalRunRecord.getId(), () -> {
				if (hasGraph) {
					transformationGraphManager.freeGraph(job.getGraph());
				}
				releaseTracking(job);
				if (afterExecutionCleanupNeeded) {
					tempFileManager.afterExecutionCleanup(job.getRunRecord().getId());
				}
			}));
			env.addRuntimeEnvMark(Mark.RELEASING_THREAD_EXECUTED);
			
			final long timeOut = configuration.getLongProperty(releaseThreadTimeoutProperty);
			
			try {
				// On timeout the task keeps running in the pool while release returns; a task
				// failure is rethrown wrapping its cause, and an interruption ends the wait
				// silently.
				f.get(timeOut, TimeUnit.MILLISECONDS);
		
			} catch (TimeoutException e) {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Job releasing timed out after %d milliseconds", timeOut));
				}
			} catch (ExecutionException e) {
				throw new CloverServerException(e.getCause());
			} catch (InterruptedException e){ 
				//ignore
			}
		}
	}

	/**
	 * Waits a fixed 10 seconds; a timeout is only logged at debug and other failures at warn,
	 * neither is rethrown, so release continues with the status read afterwards.
	 */
	private void abortJob(final RunHandle runHandle, long runId) {
		Future<?> f = threadPool.submit(new JobReleaseTask(runId, () -> {
			runHandle.abort();
		}));
		final long timeOut = 10;
		try {
			f.get(timeOut, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Abortion of job timed out after %d seconds", timeOut));
			}
		} catch (Exception e) {
			log.warn("Cannot abort job #" + runId, e);
		}
	}
	
	

	/**
	 * setRunning(false) runs even when forwardRun fails, since that failure is only logged.
	 */
	private void releaseTracking(TransformationJob job) {
		log.debug("Release graph tracking: " + job.getRunRecord());
		
		try {
			job.forwardRun();
		} catch (Exception e) {
			log.error("Error when releasing job", e);
		}
		job.setRunning(false);
		
	}

	@Override
	protected void afterRelease(IRuntimeEnvironment env) {
		
		TransformationJob job = (TransformationJob) env;
		
		long runId = env.getRunRecord().getId();

		if (!env.isRuntimeEnvMark(Mark.OPENED_REMOTE_OUTPUT_STREAMS_CLOSED)) {
			//close all outputStreams
			for (PairKey<Long, String> pair : job.getOutputStreams().keySet()) {
				// For output streams this run's id is the source and the key's first part the
				// target; the input loop below swaps the two positions.
				String remoteEdge = MasterWatchdogManager.remoteEdgeToString(job, job.getRunRecord().getId(), pair.getK1(), pair.getK2());
				if (log.isDebugEnabled()) {
					log.debug("RemoteEdge: " + remoteEdge + " Closing OutputStream");
				}
				CloseOnceOutputStream os = job.getOutputStreams().get(pair);
				
				try {
					// Streams already closed are skipped; others get a 10-second closing limit,
					// and any Throwable is logged so the remaining streams still get closed.
					if (os.isAlreadyClosed()) {
						if (log.isDebugEnabled()) {
							log.debug("RemoteEdge: " + remoteEdge + " OutputStream already closed " + os);
						}
					} else {
						StreamCloser closeTask = new StreamCloser(os, pair, runId);
						ExecUtils.runWithTimeout(closeTask, 10, TimeUnit.SECONDS);
						if (log.isDebugEnabled()) {
							log.debug("RemoteEdge: " + remoteEdge + " OutputStream closed " + os);
						}
					}
				} catch (Throwable e) {
					log.warn("RemoteEdge: " + remoteEdge + " OutputStream closing error; " + e.getClass() + " " + e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("RemoteEdge: " + remoteEdge + " OutputStream closing error", e);
					}
				}
			}
	
			//close remote streams in known connections
			RemoteEdgeUtils.closeWriteEndpoints(job.getRemoteOutputStreams());
	
			// Only buffers whose source run is this run have their output side closed here; the
			// input loop handles buffers whose target is this run.
			for (Map.Entry<WorkerEdgeId, RemoteEdgeBuffer> entry : job.getEdgeBuffers().entrySet()) {
				if (entry.getKey().getSourceRunId() != job.getRunRecord().getId()) {
					continue;
				}
				if (log.isDebugEnabled()) {
					log.debug("Closing worker local edge " + entry.getKey());
				}
				try {
					entry.getValue().getOutputStream().close();
					if (log.isDebugEnabled()) {
						log.debug("Worker edge " + entry.getKey() + " closed");
					}
				} catch (Exception e) {
					log.warn("Error while closing worker local edge " + entry.getKey(), e);
				}
			}
			env.addRuntimeEnvMark(Mark.OPENED_REMOTE_OUTPUT_STREAMS_CLOSED);
		}

		if (!env.isRuntimeEnvMark(Mark.OPENED_REMOTE_INPUT_STREAMS_CLOSED)) {
			//close all inputStreams
			for (PairKey<Long, String> pair : job.getInputStreams().keySet()) {
				String remoteEdge = MasterWatchdogManager.remoteEdgeToString(job, pair.getK1(), job.getRunRecord().getId(), pair.getK2());
				if (log.isDebugEnabled()) {
					log.debug("RemoteEdge: " + remoteEdge + " Closing InputStream");
				}
				DeferredCloseInputStream is = job.getInputStreams().get(pair);
				
				try {
					// When closing times out, the underlying stream is closed directly; other
					// failures fall through to the outer catch and are logged.
					try {
						StreamCloser closeTask = new StreamCloser(is, pair, runId);
						ExecUtils.runWithTimeout(closeTask, 10, TimeUnit.SECONDS);
						if (log.isDebugEnabled()) {
							log.debug("RemoteEdge: " + remoteEdge + " InputStream closed");
						}
					} catch (TimeoutException ex) {
						if (IOUtils.closeUnderlyingStream(is)) {
							if (log.isDebugEnabled()) {
								log.debug("RemoteEdge: " + remoteEdge + " InputStream closed");
							}
						}
					}
				} catch (Throwable e) {
					log.warn("RemoteEdge: " + remoteEdge + " InputStream closing error; " + e.getClass() + " " + e.getMessage());
					if (log.isDebugEnabled()) {
						log.debug("RemoteEdge: " + remoteEdge + " InputStream closing error", e);
					}
				}
			}
	
			//close remote streams in known connections
			RemoteEdgeUtils.closeReadEndpoints(job.getRemoteInputStreams());
			
			for (Map.Entry<WorkerEdgeId, RemoteEdgeBuffer> entry : job.getEdgeBuffers().entrySet()) {
				if (entry.getKey().getTargetRunId() != job.getRunRecord().getId()) {
					continue;
				}
				if (log.isDebugEnabled()) {
					log.debug("Closing worker local edge " + entry.getKey());
				}
				try {
					entry.getValue().getInputStream().close();
					if (log.isDebugEnabled()) {
						log.debug("Worker edge " + entry.getKey() + " closed");
					}
				} catch (Exception e) {
					log.warn("Error while closing worker local edge " + entry.getKey(), e);
				}
			}
			env.addRuntimeEnvMark(Mark.OPENED_REMOTE_INPUT_STREAMS_CLOSED);
		}

		if (!env.isRuntimeEnvMark(Mark.LOG_APPENDER_CLOSED)) {
			
			// Tracking is awaited before the logger is released, so tracking output produced at
			// the end still reaches the job log.
			if (job.getWatchDog() != null) {
				try {
					WatchDog.awaitTrackingFinished(job.getWatchDog());
				} catch (InterruptedException e) {
					log.warn("Interrupted while awaiting tracking completion on Core", e);
				}
			}
			
			List<AbstractJobCommandEventListener> jobListeners = job.getJobExecutionCommand().getJobEventListeners();
			if (jobListeners != null) {
				// Each listener not yet ready gets up to 10 seconds and failures are only logged,
				// so the wait adds up; three unready listeners can delay release by about 30
				// seconds.
				for (AbstractJobCommandEventListener jobListener: jobListeners) {
					if (!jobListener.isReadyToRelease()) {
						if (log.isDebugEnabled()) {
							log.debug("Awaiting job event listener release: " + jobListener);
						}
						try {
							jobListener.awaitReadyToRelease(10, TimeUnit.SECONDS);
						} catch (Exception e) {
							log.warn("Unexpected error when awaiting job listener release", e);
						}
					}
				}
			}
			
			executionHelper.releaseJobLogger(job.getLogAppender(), runId);
			env.addRuntimeEnvMark(Mark.LOG_APPENDER_CLOSED);
		}
		
		// Not guarded by a mark, so it runs on every call.
		job.clearWatchDog();
	}
	
	/**
	 * Forces release of the runtime environment when the job has not sent any notification
	 * for longer than the configured interval.
	 * 
	 * @param env runtime environment to check
	 */
	@Override
	public void removeFromRunning(final IRuntimeEnvironment env) {
		
		// Fails fast with an exception for any other environment type instead of returning.
		if (!(env instanceof TransformationJob)) {
			throw new IllegalArgumentException("Parameter 'env' is not instance of "+TransformationJob.class.getCanonicalName());
		}
		
		TransformationJob job = (TransformationJob) env;
		
		if (Boolean.TRUE.equals(job.getGraphExecutionCommand().getCtlDebugEnabled())) {
			return; //don't remove debugging jobs
		}
		
		if (job.getExecutionType() == RunRecord.ExecutionType.MASTER) {
			return; //don't try to release master executions
		}
		
		// READY and ENQUEUED jobs are left alone here, so only jobs past those states are checked
		// for idleness.
		if (env.getRunRecord().getStatus() == Result.READY) {
			return;
		}
		
		if (env.getRunRecord().getStatus() == Result.ENQUEUED) {
			return;
		}
		
		//check if Core job is still running
		synchronized (env) {
			// Locking on the environment together with the ENV_RELEASE mark allows one forced
			// release per environment even when checks overlap.
			if (job.isRuntimeEnvMark(Mark.ENV_RELEASE)) {
				return;
			}
			
			try {
				long forcedReleaseInterval = configuration.getLongProperty(forcedReleaseIntervalProperty);
				// For example an interval of 600000 ms gives 600 seconds in nanoseconds;
				// lastActivity is compared with System.nanoTime, so a job silent for 700 seconds
				// has a delay at or above the timeout and is released.
				long nanoTimeout = TimeUnit.MILLISECONDS.toNanos(forcedReleaseInterval);
				long lastActivity = job.getLastActivity();
				long delay = System.nanoTime() - lastActivity;
				
				if (delay >= nanoTimeout) {
					log.warn("Job #" + env.getRunRecord().getId() + " submitted last notification " + TimeIntervalUtils.formatInterval(TimeUnit.NANOSECONDS.toMillis(delay)) + " ago and does not seem to be running anymore.");
					log.warn("Forced release of runtime environment: " + env);
					
					// The record gets UNKNOWN, an error message and a stop time before release, so
					// the final-status logic in doReleaseEnvironment starts from these values.
					env.getRunRecord().setStatus(Result.UNKNOWN);
					env.getRunRecord().setErrMessage("Job has been forcibly released. Job monitoring failed.");
					env.getRunRecord().setStopTime(DateUtils.getCurrentTime());
					
					try {
						// The mark is set before the release call, so a release that throws is
						// logged and not retried by later checks.
						job.addRuntimeEnvMark(Mark.ENV_RELEASE);
						executionManager.doReleaseEnvironment(env);
					} catch (Exception e2) {
						//when this fails, release continues
						log.error("Forcing release of runtime environment failed: " + env, e2);
					}
				}
			} catch (Exception e) {
				log.warn("Unable to check status of job " + env, e);
			}
		}
	}
	
	/**
	 * Injected by the container from the resource named threadPool.
	 */
	@Resource(name="threadPool")
	public void setThreadPool(ExecutorService threadPool) {
		this.threadPool = threadPool;
	}
}
