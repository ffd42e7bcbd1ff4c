/*
 * Releases a job's runtime environment through one shared sequence and decides when a finished job
 * may be dropped. releaseEnvironment locks the environment and tags the thread and log context
 * with the run id. It then runs beforeRelease, the subclass's doReleaseEnvironment, removal from
 * the running-job registry and request handlers, event creation and afterRelease. Each stage
 * records a Mark on the environment, so a repeated call skips stages already done. At the end it
 * wakes threads waiting on the environment and on its job status monitor. Collaborators arrive
 * through @Resource setters and are exposed to subclasses as protected fields.
 */
package com.tordarel.server.job;

import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.events.ServerEventCreator;
import com.tordarel.server.events.ServerEventNotificator;
import com.tordarel.server.execution.ConcurrentExecutionLimiter;
import com.tordarel.server.execution.ExecutionHelper;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.execution.TransformationGraphLoader;
import com.tordarel.server.authority.JobConfigService;
import com.tordarel.server.authority.TimeoutTriggerScheduler;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.debug.JobDebugService;
import com.tordarel.server.license.ServerLicenseManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.tempmgr.TempFileManager;
import com.tordarel.server.worker.SandboxOperationHandlerApiImpl;
import com.tordarel.server.worker.ServerHttpContextApiImpl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.util.LogUtils;

public abstract class AbstractLifeCycleStrategy implements LifeCycleStrategy {
	private static Logger log = Logger.getLogger(AbstractLifeCycleStrategy.class);
	
	/**
	 * Marks recorded on the environment; within this class only RELEASE_STARTED,
	 * BEFORE_RELEASE_CALLED, DO_RELEASE, DO_CREATE_EVENT, AFTER_RELEASE_CALLED and
	 * RELEASE_FINISHED are set or read.
	 */
	public static enum Mark implements IRuntimeEnvironment.IMark {
		INIT_JOB_LISTENERS,  
		INIT_TIMERS, 
		
		EXECUTION_STARTED, 
		OPENING_MESSAGES_LOGGED, 
		NON_DEAMON_CHILDREN_KILLED, 
		VISITOR_PRE_RELEASE_CALLED,
		CHILDREN_EVENTS_LISTENER_REMOVED, 
		TIMEOUT_JOBS_CANCELED, 
		WATCHDOG_CHECKED, 
		RUNRECORD_PERSISTED, 
		CLOSING_MESSAGES_LOGGED, 
		RELEASING_THREAD_EXECUTED, 
		VISITOR_POST_RELEASE_CALLED, 
		
		RUNRECORD_MODIFIED,
		OPENED_REMOTE_OUTPUT_STREAMS_CLOSED,
		OPENED_REMOTE_INPUT_STREAMS_CLOSED,
		
		LOG_APPENDER_CLOSED,  
		DO_RELEASE,
		DO_CREATE_EVENT,
		BEFORE_RELEASE_CALLED, 
		AFTER_RELEASE_CALLED,
		RELEASE_STARTED,
		PRINT_HTTP_RESPONSE_MOCKUP,
		ENV_RELEASE,
		RELEASE_FINISHED,
	}

	/**
	 * Base thread name during release; for run id 42 the thread is named "JobFinalizer_42" until
	 * release ends.
	 */
	private static final String JOB_FINALIZER_NAME = "JobFinalizer";

	/**
	 * removal time in milliseconds - if job has finished more than this interval 
	 * in the past, it is removed from local execution manager
	 */
	public static final String JOBS_DONE_REMOVE_THRESHOLD_INTERVAL = "jobs.done.remove.threshold.interval";
	
	protected ClusterProxy clusterProxy;
	protected ServerConfiguration configuration;
	protected ExecutionHelper executionHelper;
	protected JobManager executionManager;
	protected JobConfigService graphConfigManager;
	protected TimeoutTriggerScheduler graphTimeoutManager;
	protected JobKiller jobKiller;
	protected ServerLicenseManager licenseChecker;
	protected JobRegistry localExecutionManager;
	protected RunRecordManager runRecordHelper;
	protected ServerEventCreator eventCreator;
	protected ServerEventNotificator eventNotificator;
	protected TempFileManager tempFileManager;
	protected JobDebugService ctlDebugManager;
	protected SandboxOperationHandlerApiImpl sandboxOperationHandler;
	protected ServerHttpContextApiImpl serverHttpContext;
	protected TransformationGraphLoader transformationGraphManager;
	protected ConcurrentExecutionLimiter concurrentGraphManager;
	
	
	@Override
	public void releaseEnvironment(final IRuntimeEnvironment env) {
		if (log.isDebugEnabled()) log.debug("About to release " + env.getRunRecord());
		
		// Holding the environment's monitor makes concurrent releases of the same environment run
		// one after another, so the second sees the marks left by the first; it is also required
		// for the notifyAll at the end.
		synchronized (env) {

			env.addRuntimeEnvMark(Mark.RELEASE_STARTED);

			RunRecord runRecord = env.getRunRecord();
					
			final Thread currentThread = Thread.currentThread();
			final String oldThreadName = currentThread.getName();
			final Object oldRunId = LogUtils.getRunId();
			
			try {
				if (log.isDebugEnabled()) log.debug("Renaming thread to " + JOB_FINALIZER_NAME);
				
				// Only a positive id is put into the log context and thread name; a missing record
				// or id 0 gives the plain finalizer name.
				if (runRecord != null && runRecord.getId() > 0) {
					LogUtils.putRunId(runRecord.getId());
					currentThread.setName(JOB_FINALIZER_NAME + "_" + runRecord.getId());
				} else {
					currentThread.setName(JOB_FINALIZER_NAME);
				}
				
				try {
						
					// A failure in beforeRelease is logged and swallowed, and the mark is set in
					// finally, so a failing hook is never retried and never stops the release.
					if (!env.isRuntimeEnvMark(Mark.BEFORE_RELEASE_CALLED)) {
						try {
							beforeRelease(env);
						} catch (Throwable t) {
							log.error("Before release error: " + t.getMessage(), t);
						} finally {
							env.addRuntimeEnvMark(Mark.BEFORE_RELEASE_CALLED);
						}
					}
					
					// Unlike the hooks, an exception from doReleaseEnvironment propagates and
					// DO_RELEASE is not set, so a later call tries this stage again.
					if (!env.isRuntimeEnvMark(Mark.DO_RELEASE)) {
						if (log.isDebugEnabled()) log.debug("About to release environment " + env);
						doReleaseEnvironment(env);
						if (log.isDebugEnabled()) log.debug("Environment released");
						// Re-read because doReleaseEnvironment may change the environment's run
						// record, and the cleanup below must use the current one.
						runRecord = env.getRunRecord();
						env.addRuntimeEnvMark(Mark.DO_RELEASE);
					}
				} finally {
					
					// Runs even when doReleaseEnvironment threw, so the run leaves the running-job
					// registry and its pending sandbox and HTTP requests are cleared regardless.
					if (runRecord != null) {
						if (log.isDebugEnabled()) log.debug("About to remove " + runRecord);
						localExecutionManager.removeRunningJob(runRecord.getId());
						sandboxOperationHandler.cleanupRequests(runRecord.getId());
						serverHttpContext.cleanupRequests(runRecord.getId());
						if (log.isDebugEnabled()) log.debug("Job removed from running ones");
					}
					
					// Finally, do creation of events
					if (!env.isRuntimeEnvMark(Mark.DO_CREATE_EVENT)) {
						// Event creation is also in the finally block, so it happens even after a
						// failed release, but at most once per environment.
						createJobEvent(env);
						env.addRuntimeEnvMark(Mark.DO_CREATE_EVENT);
					}
				}
			} catch (RuntimeException e) {
				// Runtime exceptions are logged and rethrown unchanged; other throwables,
				// including Errors, are wrapped below.
				log.error("Release error: " + e.getMessage(), e);
				throw e;
			} catch (Throwable t) {
				log.error("Release error: " + t.getMessage(), t);
				// Wrapping lets callers see a single unchecked server exception type for
				// non-runtime failures.
				throw new CloverServerException(t.getMessage(), t);
			} finally {
				// afterRelease runs on success and failure alike; its own errors are logged and
				// never replace an exception already being thrown.
				if (!env.isRuntimeEnvMark(Mark.AFTER_RELEASE_CALLED)) {
					try {
						afterRelease(env);
					} catch (Throwable t) {
						log.error("After release error: " + t.getMessage(), t);
					} finally {
						env.addRuntimeEnvMark(Mark.AFTER_RELEASE_CALLED);
					}
				}

				// Release is finished, notify waiting threads

				env.addRuntimeEnvMark(Mark.RELEASE_FINISHED);

				// restore original thread values
				LogUtils.removeRunId(oldRunId);
				// Thread name and log run id are restored because the thread may be a pooled one
				// that goes on to other work.
				currentThread.setName(oldThreadName);
				// Wakes threads blocked in wait() on the environment; this is legal only because
				// the enclosing synchronized block holds its monitor.
				env.notifyAll();
				// The job status monitor is a separate object, so it must be locked separately
				// before its waiters can be notified.
				synchronized (env.getMonitorJobStatus()) {
					env.getMonitorJobStatus().notifyAll();
				}
			}
		}
	}

	/**
	 * Subclasses perform the actual release here; it runs at most once successfully per
	 * environment under the environment's lock.
	 */
	protected abstract void doReleaseEnvironment(IRuntimeEnvironment env);
	
	protected void beforeRelease(IRuntimeEnvironment env) {}
	
	protected void afterRelease(IRuntimeEnvironment env) {}
	
	/**
	 * Builds a multi-line summary: a first line with sandbox code and job file, then tab-indented
	 * run id, status and duration.
	 */
	private String describeJob(final RunRecord runRecord) {
    	StringBuilder builder = new StringBuilder();
		builder.append("Job finished: ").append(runRecord.getSandboxCode()).append("/").append(runRecord.getJobFile()); 
    	builder.append("\n\t Run ID: \t\t").append(runRecord.getId());
    	builder.append("\n\t Status: \t\t").append(runRecord.getStatus());
    	builder.append("\n\t Duration: \t\t").append(runRecord.getDurationString());
    	return builder.toString();
    }

	/**
	 * Overload for log4j 1 loggers; the next one takes a log4j 2 logger, and both log the same
	 * text at info level.
	 */
	protected void logJobFinished(Logger jobLogger, final RunRecord runRecord) {
		jobLogger.info(describeJob(runRecord));
	}
	
	protected void logJobFinished(org.apache.logging.log4j.Logger jobLogger, final RunRecord runRecord) {
		jobLogger.info(describeJob(runRecord));
	}
	
	/**
	 * Sends no event when there is no run record, no execution command, or the command disables
	 * events. Otherwise the status picks the event: ERROR, ABORTED and UNKNOWN get their own
	 * events and any other status gets the finished event.
	 */
	protected void createJobEvent(IRuntimeEnvironment env) {
		final RunRecord runRecord = env.getRunRecord();
		
		if (runRecord == null) {
			log.error("Cannot create events! No RunRecord available!");
			return;
		}
		
		JobExecutionCommand executionCommand = env.getJobExecutionCommand();
		if (executionCommand == null || !executionCommand.fireEvents()) {
			return;
		}
		
		if(Result.ERROR == runRecord.getStatus()) {
			eventCreator.startEventJobError(env);
		} else if(Result.ABORTED == runRecord.getStatus()) {
			eventCreator.startEventJobAborted(env);
		} else if(Result.UNKNOWN == runRecord.getStatus()) {
			eventCreator.startEventJobUnknown(env);
		} else {
			eventCreator.startEventJobFinished(env);
		}
	}
	

    /*----------------------------------------------------------------------------------
     *           CLEANUP 
     *----------------------------------------------------------------------------------
     */

    /**
     * Determines whether a given finished job can be removed from the done jobs.
     * The job must have stopped long enough ago, and a non-persistent job is kept
     * while its parent is still running.
     */
	@Override
    public boolean canRemoveFromDone(final IRuntimeEnvironment env) {
    	// The run record is dereferenced directly, so an environment without one fails here with a
    	// NullPointerException.
    	final RunRecord runRecord = env.getRunRecord();
    	// A job whose status is not a stop status is never removable and is reported as a warning.
    	if (!runRecord.getStatus().isStop()) {
    		log.warn("Job #" + runRecord.getId() + " still running; " +  runRecord);
    		return false;
    	}
    	// remove only if it is far in past
    	final long threshold = configuration.getLongProperty(JOBS_DONE_REMOVE_THRESHOLD_INTERVAL);
    	// For example, with a threshold of 3600000 and now at T, the job must have stopped at or
    	// before T − 3600000; a missing stop time keeps the job.
    	final long borderTime = System.currentTimeMillis() - threshold;
    	if (runRecord.getStopTime() == null || runRecord.getStopTime().getTime() > borderTime) {
    		log.debug("Job #" + runRecord.getId() + " finished recently; " +  runRecord);
    		return false;
    	}
    	final Long parentId = runRecord.getParentRunId();
	    // Only non-persistent children are checked. A parent missing from the running registry,
	    // one without a record, or one already stopped no longer blocks removal.
	    if ((!runRecord.isPersistent() && parentId != null)) {
	    	// finished non-persistent job can be required by its parent
	    	IRuntimeEnvironment parent = localExecutionManager.getRunningJobsUnmodifiable().get(parentId);
	    	if (parent != null && parent.getRunRecord() != null && !parent.getRunRecord().getStatus().isStop()) {
	    		// parent is still running, do not remove the child
	    		if (log.isDebugEnabled()) log.debug("Job #" + runRecord.getId() + " is not persistent and may be required by its parent; " + runRecord);
	        	return false;
	    	}
	    }
    	if (log.isDebugEnabled()) log.debug("Job #" + runRecord.getId() + " may be removed; " +  runRecord);
    	return true;
	}
	
    /**
     * Sets the abort flag before cancelling without interruption, so a starter task that is
     * already running can notice the flag and stop itself.
     */
    protected void cancelExecutionStart(AbstractParentRuntimeEnvironment env) {
    	Future future = env.getExecutionStartTaskFuture();
    	if (future == null || future.isDone()) {
    		return;
    	}
		if (log.isDebugEnabled()) log.debug("Cancelling JobStarter task...");
		env.setAbortRequestFlag(true);
		future.cancel(false);
		CountDownLatch latch = env.getExecutionStartTaskCompletionLatch();
		// A zero count means the starter already finished. Otherwise the method waits up to 10
		// seconds. A timeout or an interrupt both lead to the warning below, and the method
		// returns anyway.
		if (latch.getCount() != 0) {
			boolean awaited = false;
			try {
				awaited = latch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// nothing to do here
			}
			if (awaited == false) {
				log.warn("JobStarter task has been cancelled, but it seems to be still running");
			}
		}
	}

	@Resource
	public void setExecutionHelper(ExecutionHelper executionHelper) {
		this.executionHelper = executionHelper;
	}
	
	@Resource
	public void setClusterProxy(ClusterProxy clusterProxy) {
		this.clusterProxy = clusterProxy;
	}

	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
	}

	@Resource
	public void setGraphConfigManager(JobConfigService graphConfigManager) {
		this.graphConfigManager = graphConfigManager;
	}

	@Resource
	public void setGraphTimeoutManager(TimeoutTriggerScheduler graphTimeoutManager) {
		this.graphTimeoutManager = graphTimeoutManager;
	}

	@Resource
	public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}

	/**
	 * Injects the license manager into the licenseChecker field.
	 */
	@Resource
	public void setLi(ServerLicenseManager li) {
		this.licenseChecker = li;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}

	@Resource
	public void setServerEventCreator(ServerEventCreator serverEventCreator) {
		this.eventCreator = serverEventCreator;
	}
	
	@Resource
	public void setServerEventNotificator(ServerEventNotificator serverEventNotificator) {
		this.eventNotificator = serverEventNotificator;
	}

	@Resource
	public void setTempFileManager(TempFileManager tempFileManager) {
		this.tempFileManager = tempFileManager;
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	@Resource
	public void setCtlDebugManager(JobDebugService ctlDebugManager) {
		this.ctlDebugManager = ctlDebugManager;
	}
	
	@Resource
	public void setSandboxOperationHandlerApiImpl(SandboxOperationHandlerApiImpl sandboxOperationHandler) {
		this.sandboxOperationHandler = sandboxOperationHandler;
	}

	@Resource
	public void setServerHtppContextApi(ServerHttpContextApiImpl serverHttpContext) {
		this.serverHttpContext = serverHttpContext;
	}

	@Resource
	public void setTransformationGraphManager(TransformationGraphLoader transformationGraphManager) {
		this.transformationGraphManager = transformationGraphManager;
	}

	@Resource
	public void setConcurrentExecutionGraphManager(ConcurrentExecutionLimiter concurrentGraphManager) {
		this.concurrentGraphManager = concurrentGraphManager;
	}

}
