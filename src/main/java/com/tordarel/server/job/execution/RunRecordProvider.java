package com.tordarel.server.job.execution;

import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobStatusWaiter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.jetel.graph.Result;
import org.jetel.util.file.FileUtils;

/**
 * Provides status of job, job logs or archived subgraph for a job when the corresponding RunRecord is
 * currently assigned to be running locally on the current node.
 */
public class RunRecordProvider extends AbstractJobStatusWaiter {
	private static Logger log = Logger.getLogger(RunRecordProvider.class);
	private RunRecordManager runRecordHelper;
	
	/*
	 * Applicable if the given RunRecord is assigned to this node, then
	 * this node is the right one to give us appropriate status. 
	 */
	@Override
	public boolean isApplicableForRequest(RunRecord param) {
		// A null node id on the record never matches, so records not yet assigned to any node are
		// left to other providers.
		String nodeId = clusterInfoGatherer.getNodeId();
		return param.getNodeId() != null && nodeId.equals(param.getNodeId());
	}
	
	/*
	 * Obtains current status for the given runRecord if it is running on this node,
	 * otherwise the response is loaded for the given runRecord.
	 */
	@Override
	public Response<RunRecord> getExecutionCurrentStatus(User user, RunRecord param, Result waitForStatus, boolean synchronous, long maxWaitMillis) {
		// A null result means the job is not registered here any more, for example already
		// finished, so the stored record is loaded instead.
		RunRecord runRecord = getRunRecordForRunningLocally(param, waitForStatus, synchronous, maxWaitMillis);
		if (runRecord != null) {
			Response<RunRecord> response = new Response<>();
			response.setBean(runRecord);
			return response;
		}
		return loadRunRecordResponse(param);
	}
	
	/**
	 * @param runRecord
	 * @param waitForStatus
	 * @param synchronous
	 * @param maxWaitMillis
	 * @return copy of RunRecord, the given RunRecord if it has no status yet and no status is awaited, or null if not found
	 */
	@Override
	public RunRecord getRunRecordForRunningLocally(RunRecord runRecord, Result waitForStatus, boolean synchronous, long maxWaitMillis) {
		long runId = runRecord.getId();
		
		// N_A means the job has not started on this node yet, so it may still be missing from the
		// running-jobs map.
		if (runRecord.getStatus() == Result.N_A) {
			if (waitForStatus == null) { // no status to wait for, the given record is returned as is
				return runRecord; 
			} else { // wait for the job to be registered locally
				try {
					// The wait uses up part of the budget, and only the returned remainder is
					// passed on to the status wait below.
					maxWaitMillis = localExecutionManager.waitForJobRegistration(runRecord.getId(), maxWaitMillis);
				} catch (TimeoutException e) {
					// The message reports the original budget because the assignment above did not
					// complete.
					throw new TimeoutException("Waiting for execution status: "+waitForStatus+" of run ID: "+runRecord.getId()+" expired after "+maxWaitMillis+" ms. Current status: "+runRecord.getStatus(), e);
				}
			}
		}
		
		// The map is read after any wait, so a job registered during the wait is found.
		IRuntimeEnvironment runtimeEnvironment = localExecutionManager.getRunningJobsUnmodifiable().get(runId);

		if (runtimeEnvironment == null) {
			return null;
		}
			
		if (waitForStatus != null) {
			waitForStatus(runtimeEnvironment, waitForStatus, synchronous, maxWaitMillis);
		}
		
		// A copy is returned so callers never see the live record, which keeps changing while the
		// job runs.
		runRecord = runtimeEnvironment.getRunRecord().createCopy();
		if (!getRunStatus(runtimeEnvironment).isStop()) { // run is not finished
			try {
				if (runRecord.getExecutionType() == RunRecord.ExecutionType.MASTER) {
					// Tracking data is attached only while a master job is still running; a
					// finished run returns the record without it.
					masterWatchdogManager.createTracking((TransformationJob) runtimeEnvironment, runRecord);
				}
			} catch (Exception e) { // continue in case of exception
				// Failing to attach tracking only loses detail, so the status is still returned.
				log.warn("Cannot get tracking data; " + e.getMessage(), e);
			}
		}
		
		return runRecord;
	}
	
	/**
	 * Status is read from the live record, not from a copy, so waiting sees updates as they
	 * happen.
	 */
	@Override
	protected Result getRunStatus(IRuntimeEnvironment runtimeEnvironment) {
		return runtimeEnvironment.getRunRecord().getStatus();
	}
	
	/**
	 * @param param
	 * @param offset to read from
	 * @return InputStream to file or null if log is not available on current node 
	 */
	@Override
	public InputStream getExecutionLogs(User user, RunRecord param, long offset) {
		Path readableLogFile = runRecordHelper.getReadableLogFile(param);
		
		if (readableLogFile != null) {
			FileInputStream result = null;
			try {
				// The caller owns and must close the returned stream; it is closed here only when
				// an error occurs.
				result = new FileInputStream(readableLogFile.toFile());
				
				if (offset > 0) {
					// skip may skip fewer bytes than asked, for example past the end of the file,
					// and the count it returns is not checked.
					result.skip(offset);
				}
				return result;
			} catch (IOException ex) {
				log.error("Could not read log file " + readableLogFile, ex);
				FileUtils.closeQuietly(result);
				throw new CloverServerException(ex);
			}
		} else {
			return null;
		}
	}
	
	@Override
	public InputStream getArchivedWranglerSubgraph(User user, RunRecord param) {
		Path readableLogFile = runRecordHelper.getArchivedWranglerSubgraphFile(param);
		
		if (readableLogFile != null) {
			FileInputStream result = null;
			try {
				// The caller owns and must close the returned stream.
				result = new FileInputStream(readableLogFile.toFile());
				return result;
			} catch (IOException ex) {
				log.error("Could not read wrangler subgraph file " + readableLogFile, ex);
				FileUtils.closeQuietly(result);
				throw new CloverServerException(ex);
			}
		} else {
			return null;
		}
	}
	
	@Override
	public long getExecutionLogSize(RunRecord param) {
		Path readableLogFile = runRecordHelper.getReadableLogFile(param);
		if (readableLogFile != null) {
			try {
				return Files.size(readableLogFile);
			} catch (IOException e) {
				// -1 means the size is unknown, whether the file is missing here or unreadable.
				return -1;
			}
		} else {
			return -1;
		}
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}
	
	
}
