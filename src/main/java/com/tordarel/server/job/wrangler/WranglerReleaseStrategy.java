/*
 * Releases a wrangler run's environment. It detaches the children event collector, then finds the
 * child graph run, taking it from the environment snapshot or, failing that, from stored records
 * that name this run as parent. Without a child, an unstopped run becomes ABORTED or ERROR. With a
 * child, its state is merged in, and a child that is still running is killed, leaving the run
 * ABORTED or UNKNOWN. Changed records go back to the environment and, when persistent, to the
 * database; the generated graph is deleted unless the wrangler service is in development mode, and
 * afterRelease unbinds the job log appender.
 */
package com.tordarel.server.job.wrangler;

import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.facade.api.listing.RunRecordFilter;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractLifeCycleStrategy;
import com.tordarel.server.job.JobManager;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.sandbox.SandboxManager;
import com.tordarel.server.utils.LogUtils;
import com.tordarel.server.wrangler.WranglerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;

public class WranglerReleaseStrategy extends AbstractLifeCycleStrategy {

	private static final Logger logger = LogManager.getLogger(WranglerReleaseStrategy.class);

	private SandboxManager localSandboxManager;
	private PersistenceService persistenceService;
	private WranglerService wranglerManager;

	@Override
	public boolean isApplicableForRequest(IRuntimeEnvironment env) {
		return env.getJobType() == JobType.WRANGLER_JOB;
	}

	@Override
	public void removeFromRunning(IRuntimeEnvironment env) {
		// no-op
	}

	@Override
	protected void doReleaseEnvironment(IRuntimeEnvironment env) {
		WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;
		cancelExecutionStart(wranglerEnvironment);

		RunRecord envRunRecord = wranglerEnvironment.getRunRecord();

		logger.debug("Releasing runtime environment #" + envRunRecord.getId());

		//stop listening to child job
		eventNotificator.removeListener(wranglerEnvironment.getChildrenEventsCollector());
		
		// Updates work on a copy; the environment's record is only replaced when runRecordChanged
		// is set.
		RunRecord initialRunRecord = envRunRecord.createCopy();
		boolean runRecordChanged = false;

		//find child
		RunRecord childRunRecord = wranglerEnvironment.getChildRunRecordSnapshot();
		if (childRunRecord == null) {
			RunRecordFilter rrf = new RunRecordFilter();
			rrf.setParentRunId(initialRunRecord.getId());
			// Used only when no snapshot was stored; when several records match, only the first is
			// taken.
			List<RunRecord> childRunRecords = persistenceService.findRunRecords(rrf, null, 0, -1);
			if (!childRunRecords.isEmpty()) {
				childRunRecord = childRunRecords.get(0);
			}
		}
		
		if (childRunRecord == null) {
			//no child exists and the job has not stopped yet
			if (!initialRunRecord.getStatus().isStop()) {
				//if aborted -> status ABORTED
				//else -> status ERROR
				Result status;
				// An abort request accounts for the missing child, for example a kill that came
				// before executeGraph started one. Otherwise the run fails with a generic error
				// message.
				if (wranglerEnvironment.isAbortRequestFlag()) {
					status = Result.ABORTED;
				} else {
					status = Result.ERROR;
					initialRunRecord.setErrMessage("Unknown error, see job log for more info");
				}
				
				envRunRecord = runRecordHelper.updateRunRecord(initialRunRecord, status, null);

				runRecordChanged = true;
			}
		} else {
			//fetch info about the child
			envRunRecord = runRecordHelper.updateRunRecord(initialRunRecord, childRunRecord);
			
			// The merged status comes from the child. If it is not a stop status, the child is
			// killed without force, and the wrangler run ends ABORTED when an abort was requested
			// and UNKNOWN otherwise, whatever the kill returns.
			if (!envRunRecord.getStatus().isStop()) {
				logger.info("Child job status is {}, aborting it", envRunRecord.getStatus());
				
				try {
					logger.debug("Cleaning up child job: " + childRunRecord.getId());
					jobKiller.killJob(wranglerEnvironment.getUser(), childRunRecord, false);
				} catch (Exception e) {
					logger.error("Could not cleanup child job", e);
				}
				
				Result status;
				if (wranglerEnvironment.isAbortRequestFlag()) {
					status = Result.ABORTED;
				} else {
					status = Result.UNKNOWN;
				}
				envRunRecord.setStatus(status);
			}
			// With a child, the record always counts as changed, even when the merged status was
			// already a stop status.
			runRecordChanged = true;
		}

		if (runRecordChanged) {
			wranglerEnvironment.setRunRecord(envRunRecord);
			
			// Persistence follows the record's own flag, not the command's.
			if (envRunRecord.isPersistent()) {
				runRecordHelper.updateDbRunRecord(envRunRecord);
			}
		}
		
		logJobFinished(logger, envRunRecord);
		
		LogUtils.logMemoryStatus(logger);

		if (!wranglerManager.isDevelopmentMode()) {
			deleteGeneratedGraph(wranglerEnvironment);
		} else {
			JobManager.JOB_LOGGER.info("Copy of generated graph stays in workspace because cleanup is disabled");
		}
	}

	/**
	 * Deletes the generated graph from the sandbox. A missing path or file is skipped, and a
	 * delete error is only logged as a warning.
	 */
	private void deleteGeneratedGraph(WranglerRuntimeEnvironment wranglerEnvironment) {
		String generatedGraphFilePath = wranglerEnvironment.getGeneratedGraphFilePath();
		if (generatedGraphFilePath != null) {
			File localGraphFile = localSandboxManager.getLocalFile(wranglerEnvironment.getSandbox(), generatedGraphFilePath);
			Path localPath = localGraphFile.toPath();
			if (Files.exists(localPath)) {
				try {
					Files.delete(localPath);
				} catch (IOException e) {
					logger.warn("Could not delete the executed graph in workspace", e);
				}
			}
		}
	}

	@Override
	protected void afterRelease(IRuntimeEnvironment env) {
		WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;
		// Unbinds the appender that prepareJobLogger stored, keyed by the run ID.
		executionHelper.releaseJobLogger(wranglerEnvironment.getLogAppender(), wranglerEnvironment.getRunRecord().getId());
	}

	@Resource
	public void setLocalSandboxManager(SandboxManager localSandboxManager) {
		this.localSandboxManager = localSandboxManager;
	}
	
	@Resource
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

	@Resource
	public void setWranglerManager(WranglerService wranglerManager) {
		this.wranglerManager = wranglerManager;
	}

}
