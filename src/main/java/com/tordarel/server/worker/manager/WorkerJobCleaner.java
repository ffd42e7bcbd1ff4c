/*
 * Finds the jobs running on one worker process and applies a per-job action to them: releasing
 * their environments, recording termination, or logging. Jobs are picked from the registry's
 * running local jobs by the process sequence ID that RemoteWorker stamps on each
 * GraphExecutionCommand, and each action runs inside that job's run-ID log context. As an event
 * listener it reacts only to worker state changes, releasing a process's jobs when its worker
 * reaches STOPPED. Both registry and job manager come from resource injection and are needed
 * before any action runs.
 */
package com.tordarel.server.worker.manager;

import com.tordarel.server.events.NotificationFilter;
import com.tordarel.server.events.ServerEventListener;
import com.tordarel.server.events.types.WorkerStateChangedEvent;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.facade.api.commands.GraphExecutionCommand;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.facade.api.misc.IServerEvent;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.runtime.WatchDog;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.LogUtils;
import org.jetel.util.string.StringUtils;

public class WorkerJobCleaner implements ServerEventListener {
	
	/**
	 * Messages go to the WatchDog logger category, not one named after this class.
	 */
	private static final Logger logger = Logger.getLogger(WatchDog.class);
	
	private JobRegistry localExecutionManager;
	
	private JobManager executionManager;
	
	/**
	 * Shared by all instances; lets only worker state change events through to notifyListener.
	 */
	private static final NotificationFilter workerStateFilter = new NotificationFilter() {
		@Override
		public boolean canNotify(IServerEvent event) {
			return event instanceof WorkerStateChangedEvent;
		}
	};
	
	void releaseJobsOnStop(final long processSeqId) {
		// Every matching job is marked ready in one pass before any is released in a second; each
		// pass queries the registry afresh, and the cast expects every selected environment to be
		// a TransformationJob.
		forEachJob(processSeqId, new JobAction() {
			@Override
			public void runForJob(final IRuntimeEnvironment env, final long runId) {
				((TransformationJob) env).setReady(true);
			}
		});
		forEachJob(processSeqId, new JobAction() {
			@Override
			public void runForJob(final IRuntimeEnvironment env, final long runId) {
				executionManager.releaseEnvironment(env);
			}
		});
	}
	
	public void markJobsUnknown(final long processSeqId) {
		forEachJob(processSeqId, new JobAction() {
			@Override
			public void runForJob(final IRuntimeEnvironment env, final long runId) {
				String unknownMessage = String.format(
						"Worker process terminated while job (Run ID: %d) was still running, setting job status to UNKNOWN", runId);
				// An existing error message is kept and the termination notice only logged, so the
				// first recorded cause survives; an empty message is replaced by the notice.
				if (StringUtils.isEmpty(env.getRunRecord().getErrMessage())) {
					env.getRunRecord().setErrMessage(unknownMessage);
				} else {
					ExceptionUtils.logHighlightedMessage(logger, unknownMessage);
				}
				executionManager.releaseEnvironment(env);
			}
		});
	}
	
	public void logWorkerUnavailable(final long processSeqId, final String workerName) {
		forEachJob(processSeqId, new JobAction() {
			@Override
			public void runForJob(IRuntimeEnvironment env, long runId) {
				// Logged once per running job of the process, each under that job's run ID; a
				// process with no jobs logs nothing.
				logger.error("Worker " + workerName + " is unavailable too long. The worker will be restarted.");
			}
		});
	}
	
	public void logAbortByUser(final long processSeqId, final User user) {
		forEachJob(processSeqId, new JobAction() {
			@Override
			public void runForJob(IRuntimeEnvironment env, long runId) {
				ExceptionUtils.logHighlightedMessage(logger, String.format(
						"Attempting to abort job (Run ID: %d) because worker was restarted by user %s", runId, user.getUsername()));
			}
		});
	}
	
	/**
	 * Counts a freshly filtered snapshot, e.g. three registry entries of which two are worker
	 * graph jobs of this process give 2.
	 */
	public int countJobs(final long processSeqId) {
		return getJobsForWorker(processSeqId).size();
	}
	
	private void forEachJob(final long processSeqId, final JobAction jobAction) {
		// Iterates over a private copy, so actions that release environments do not alter the map
		// being walked.
		Map<Long, IRuntimeEnvironment> jobsForWorker = getJobsForWorker(processSeqId);
		for (final IRuntimeEnvironment env : jobsForWorker.values()) {
			final long runId = env.getRunRecord().getId();
			LogUtils.runWithRunIdContext(runId, new Runnable() {
				@Override
				public void run() {
					jobAction.runForJob(env, runId);
				}
			});
		}
	}
	
	private Map<Long, IRuntimeEnvironment> getJobsForWorker(final long processSeqId) {
		Map<Long, IRuntimeEnvironment> runningLocalJobs = localExecutionManager.getRunningLocalJobsUnmodifiable();
		Map<Long, IRuntimeEnvironment> jobsForWorker = new HashMap<>();
		// Entries with no environment, no run record, or a command that is not a
		// GraphExecutionCommand are skipped; the rest are kept only when run on a worker and
		// stamped with the same process sequence ID.
		jobs:
		for (Map.Entry<Long, IRuntimeEnvironment> e : runningLocalJobs.entrySet()) {
			IRuntimeEnvironment env = e.getValue();
			RunRecord runRecord = null;
			GraphExecutionCommand command = null;
			if (env != null && env.getRunRecord() != null) {
				if (env.getJobExecutionCommand() instanceof GraphExecutionCommand) {
					runRecord = env.getRunRecord();
					command = (GraphExecutionCommand) env.getJobExecutionCommand();
				} else {
					// not a worker job
					continue jobs;
				}
			} else {
				continue jobs;
			}
			if (runRecord.isRunOnWorker() && processSeqId == command.getProcessSeqId()) {
				jobsForWorker.put(e.getKey(), e.getValue());
			}
		}
		return jobsForWorker;
	}

	@Override
	public NotificationFilter getNotificationFilter() {
		return workerStateFilter;
	}

	@Override
	public void notifyListener(IServerEvent event) {
		if (event instanceof WorkerStateChangedEvent) {
			WorkerStateChangedEvent wscEvent = (WorkerStateChangedEvent) event;
			// Only the STOPPED transition triggers cleanup; an event without a process sequence ID
			// is ignored.
			if (wscEvent.getNewState() == WorkerLifeCycleImpl.WorkerState.STOPPED) {
				Long processSeqId = wscEvent.getProcessSeqId();
				if (processSeqId != null) {
					// release jobs whose WORKER process is not running anymore
					releaseJobsOnStop(processSeqId);
				}
			}
		}
	}
	
	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}
	
	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	/**
	 * Callback that forEachJob applies to each selected environment together with its run ID.
	 */
	private static interface JobAction {
		
		void runForJob(IRuntimeEnvironment env, long runId);
		
	}

}
