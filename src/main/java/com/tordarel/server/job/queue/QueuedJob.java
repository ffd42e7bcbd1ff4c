package com.tordarel.server.job.queue;

import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.JobRequestStrategy;
import com.tordarel.server.persistent.RunRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents single queued job (parent and sub jobs are a whole).
 */
public class QueuedJob {
	private static final Logger logger = LogManager.getLogger("EnquenedJob");
	
	public static final String ENQUEUED_JOB_KEY = "enqueuedJob";
	
	private final IRuntimeEnvironment runtimeEnvironment;
	private final JobRequestStrategy queueHelper;
	
	/**
	 * volatile lets the first, unlocked check in init see lists fully filled by another thread.
	 */
	private volatile boolean initialized = false; // this is initialized lazily when getEntries or getRunIds is called. 
	private final List<QueueEntry> entries = new ArrayList<>(); // from currently enqueued up to topmost
	private final List<Long> runIds = new ArrayList<>(); // from currently enqueued up to topmost
	private JobManager executionManager;
	private JobRegistry localExecutionManager;
	
	public QueuedJob(IRuntimeEnvironment runtimeEnvironment, JobRequestStrategy queueHelper) {
		this.runtimeEnvironment = Objects.requireNonNull(runtimeEnvironment);
		this.queueHelper = Objects.requireNonNull(queueHelper);
	}
	
	private void init() {
		if (initialized) {
			return;
		}
		// Double-checked locking: the lists are filled only once even when several threads call at
		// once.
		synchronized (this) {
			if (initialized) {
				return;
			}
			
			Map<Long, IRuntimeEnvironment> runningJobs = localExecutionManager.getRunningJobsUnmodifiable();
			
			RunRecord runRecord = runtimeEnvironment.getRunRecord();
			Long parentRunId = null;
			
			// The queued job itself is always the first entry, so the entries run from the job up
			// to the topmost parent.
			addRuntimeEntry(runtimeEnvironment);
			
			// add parent queued jobs (if any)
			while((parentRunId = runRecord.getParentRunId()) != null) {
				runRecord = executionManager.tryToFindRunRecord(parentRunId);
				if (runRecord == null) { // missing parent run record
					logger.error("RunRecord was not found: " + parentRunId);
					// When a parent is missing the chain stops there, leaving the entries
					// incomplete but usable.
					break;
				}
					
				// A running parent gives a runtime entry that carries its source order index; a
				// parent that is not running carries none.
				IRuntimeEnvironment parentEnvironment = runningJobs.get(runRecord.getId());
				if (parentEnvironment != null) {
					addRuntimeEntry(parentEnvironment);
				} else {
					addRecordEntry(runRecord);
				}
			}
			initialized = true;
		}
	}
	/**
	 * Adds runtime entry into queued entries
	 * @param runtimeEnvironment
	 */
	private void addRuntimeEntry(IRuntimeEnvironment runtimeEnvironment) {
		entries.add(new QueueEntry(runtimeEnvironment));
		// Sub jobs get entries but no run id, so the run-id count only counts levels that are not
		// sub jobs.
		if (!runtimeEnvironment.getRunRecord().getJobType().isSubJob()) {
			runIds.add(runtimeEnvironment.getRunRecord().getId());
		}
	}
	/**
	 * Adds record entry into queued entries
	 * @param runRecord
	 */
	private void addRecordEntry(RunRecord runRecord) {
		entries.add(new QueueEntry(runRecord));
		if (!runRecord.getJobType().isSubJob()) {
			runIds.add(runRecord.getId());
		}
	}

	public IRuntimeEnvironment getRuntimeEnvironment() {
		return runtimeEnvironment;
	}
	
	public JobRequestStrategy getQueueHelper() {
		return queueHelper;
	}

	/**
	 * @return queued {@link RunRecord}
	 */
	public RunRecord getRunRecord() {
		return runtimeEnvironment.getRunRecord();
	}
	
	public long getRunId() {
		return runtimeEnvironment.getRunRecord().getId();
	}
	
	public List<QueueEntry> getEntries() {
		init();
		return entries;
	}
	
	/**
	 * @return size of runIds
	 */
	public int getRunIdCount() {
		return getRunIds().size();
	}
	
	/**
	 * convenient method to get first run id without need to extract runIds list
	 * @return first run id
	 */
	public long getFirstRunId() {
		// Always the queued job's own id, unless that job is a sub job; then it is the first
		// parent that is not one.
		return getRunIds().get(0);
	}
	
	/**
	 * @return run ids of the entries which are not sub jobs, from the queued job up to the topmost parent
	 */
	public List<Long> getRunIds() {
		init();
		return runIds;
	}

	public boolean isSubJob() {
		return runtimeEnvironment.getRunRecord().getJobType().isSubJob();
	}
	
	@Override
	public String toString() {
		return "runId=" + Long.toString(getRunId());
	}

	@Resource
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}

	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}

	
	
}
