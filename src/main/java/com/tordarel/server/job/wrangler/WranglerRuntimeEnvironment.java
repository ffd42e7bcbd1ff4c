/*
 * Holds the per-run state of a wrangler job that the execution, kill and release strategies share:
 * the generated graph path, the loaded job model and the latest snapshot of the child graph run.
 * Each child notification replaces the snapshot and merges the child's tracking graph and output
 * dictionary into the run record's wrangler tracking. Once the child reaches a stop status, it
 * logs the outcome, resets negative written counts and asks the job manager to release this
 * environment.
 */
package com.tordarel.server.job.wrangler;

import com.tordarel.server.api.wrangler.generated.v1.model.TargetType;
import com.tordarel.server.facade.api.commands.WranglerExecutionCommand;
import com.tordarel.server.job.AbstractParentRuntimeEnvironment;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.job.RuntimeEnvironmentCore;
import com.tordarel.server.library.LibraryManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.enums.JobEventType;
import com.tordarel.server.worker.commons.persistent.TrackingGraph;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.wrangler.job.model.JobModelConverter;
import org.jetel.wrangler.job.model.WJob;

public class WranglerRuntimeEnvironment extends AbstractParentRuntimeEnvironment {

	private static final Logger logger = LogManager.getLogger(WranglerRuntimeEnvironment.class);
	
	/**
	 * Used only to release this environment when the child stops.
	 */
	private JobManager environmentManager;
	
	private String generatedGraphFilePath;
	/**
	 * Stays null until executeGraph stores the started child, and is then replaced on every child
	 * notification.
	 */
	private RunRecord childRunRecordSnapshot;
	private WJob job;


	protected WranglerRuntimeEnvironment(RuntimeEnvironmentCore core, JobManager environmentManager) {
		super(core);
		this.environmentManager = environmentManager;
	}

	@Override
	public void afterStartupCleanup() {
		//no-op
	}

	public void setGeneratedGraphFilePath(String generatedGraphFilePath) {
		this.generatedGraphFilePath = generatedGraphFilePath;
	}

	public String getGeneratedGraphFilePath() {
		return generatedGraphFilePath;
	}

	public RunRecord getChildRunRecordSnapshot() {
		return childRunRecordSnapshot;
	}

	public void setChildRunRecordSnapshot(RunRecord childRunRecordSnapshot) {
		this.childRunRecordSnapshot = childRunRecordSnapshot;
	}
	
	public void setJob(WJob job) {
		this.job = job;
	}
	
	public WJob getJob() {
		return job;
	}

	@Override
	public void updateChildRun(RunRecord childRunRecord, JobEventType eventType) {
		JobManager.JOB_LOGGER.info("Got notification from child job, runId: {}, status:{}", childRunRecord.getId(), childRunRecord.getStatus());
		childRunRecordSnapshot = childRunRecord;
		
		//update tracking first
		updateTracking();
		
		// Only a stop status triggers release; intermediate notifications just refresh the
		// snapshot and tracking.
		if (childRunRecordSnapshot.getStatus().isStop()) {
			if (childRunRecordSnapshot.getErrMessage() != null) {
				JobManager.JOB_LOGGER.error("Child job failed with message:\n" + childRunRecordSnapshot.getErrMessage());
			} else {
				JobManager.JOB_LOGGER.info("Child job finished successfully, the wrangler job will now finish too");
			}
			
			// Runs after the tracking update, so it corrects the counts that were just merged.
			fixNegativeWrittenRecords();
			
			//attempt to release this wrangler run
			environmentManager.releaseEnvironment(this);
		}
	}
	
	private void updateTracking() {
		// Errors are logged to the job log and swallowed so the stop check still runs. A child
		// without a tracking graph leaves the tracking unchanged.
		try {
			TrackingGraph childTracking = childRunRecordSnapshot.getTrackingGraph();
			if (childTracking != null) {
				WranglerTracking t = WranglerTracking.update(getRunRecord().getWranglerTracking(), childTracking, childRunRecordSnapshot.getDictionaryOut());
				getRunRecord().setWranglerTracking(t);
			}
		} catch (Exception e) {
			JobManager.JOB_LOGGER.error("Failed to update tracking", e);
		}
	}

	private void fixNegativeWrittenRecords() {
		for (WranglerTracking.TargetTracking t : getRunRecord().getWranglerTracking().getTargets()) {
			// Only data connector targets are corrected: a count of -3 becomes 0 with a warning,
			// while other target types keep negative values.
			if (TargetType.fromValue(t.getTargetType()) == TargetType.DATACONNECTOR && t.getWrittenRecords() < 0) {
				t.setWrittenRecords(0);
				logger.warn("Wrangler job with runId " + getRunRecord().getId() + " reported negative number of written records. Its target connector probably reports rejected records incorrectly.");
			}
		}
	}

	public void createInitialTracking(JobModelConverter.JobConversionResult jobConversion, LibraryManager library, boolean isInteractive) {
		WranglerTracking t = WranglerTracking.createInitialTracking(jobConversion, library, isInteractive);
		getRunRecord().setWranglerTracking(t);
	}
	
	public WranglerExecutionCommand getWranglerExecutionCommand() {
		// Plain cast of the stored command, which throws ClassCastException if it is not a
		// WranglerExecutionCommand.
		return (WranglerExecutionCommand) getJobExecutionCommand();
	}
	
}
