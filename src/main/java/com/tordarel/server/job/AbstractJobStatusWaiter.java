/*
 * Blocks a caller until a run reaches a requested status, and loads run records into responses.
 * waitForStatus polls the subclass's getRunStatus, sleeping in timed waits on the environment's
 * status monitor, so a notify on that monitor wakes it early. It throws TimeoutException once the
 * elapsed time passes the limit. When a stop status is involved, it also waits until the
 * environment is marked RELEASE_FINISHED. loadRunRecordResponse returns info messages for a run
 * that is not persisted, the whole hierarchy for a MASTER run, or the single record otherwise.
 */
package com.tordarel.server.job;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.cluster.ClusterProxy;
import com.tordarel.server.config.ServerConfiguration;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.jetel.graph.Result;

/**
 * Waits and checks if status of the run record gets changed.
 *
 */
abstract public class AbstractJobStatusWaiter implements RunRecordStatusStrategy {	
	private static Logger log = Logger.getLogger(AbstractJobStatusWaiter.class);
	
	/**
	 * The longest single wait between two status reads; a status change that nobody signals is
	 * seen at most about this late.
	 */
	private final static long pollIntervalMs = 500;
	
	protected ServerConfiguration configuration;
	protected ClusterInfoGatherer clusterInfoGatherer;
	protected ClusterProxy clusterProxy;
	protected JobManager executionManager;
	protected JobRegistry localExecutionManager;
	protected MasterWatchdogManager masterWatchdogManager;
	protected PersistenceService persistenceService;
	
	protected Response<RunRecord> loadRunRecordResponse(final RunRecord runRecord) {
		Response<RunRecord> response= new Response<RunRecord>();

		final long runId = runRecord.getId();

		// A negative ID means the record was never persisted, so no lookup is made and the
		// response carries only two info messages and no bean.
		if (runId < 0) {
			response.addMessage(
					Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_IS_NOT_RUNNING").addParam(runId));
			response.addMessage(
					Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_RUN_RECORD_IS_NOT_PERSISTENT"));
		} else {
			RunRecord result=null;
			// A MASTER run is loaded together with its hierarchy; any other run is loaded alone.
			if (runRecord.getExecutionType() == RunRecord.ExecutionType.MASTER) {
				result = persistenceService.findRunRecordHierarchy(runId);
			} else {
			    result = persistenceService.findRunRecordByRunId(runId);
			}

			if (result == null) {
				// A missing record throws rather than returning an empty response.
				throw new RunRecordNotFoundException(runId);
				
			} else {
				response.setBean(result);
			}
		}

		return response;
	}

	protected void waitForStatus(IRuntimeEnvironment environment, Result status, boolean stopped, long blockTimeout) {
		// Zero or a negative value means wait with no practical limit.
		if (blockTimeout <= 0) {
			// wait indefinitely
			blockTimeout = Long.MAX_VALUE;
		}

		StopWatch timer = new StopWatch();
		timer.start();

		Result result = getRunStatus(environment);

		// The limit is checked only between polls, so the wait can exceed blockTimeout by about
		// one poll interval plus a status read. With 1000 ms, the throw comes at the first check
		// after 1000 ms have passed.
		while (!isStatusReached(result, status)) {
			if (timer.getTime() > blockTimeout) {
				throw new TimeoutException("Waiting for execution status: " + status + " of run ID: " + environment.getRunRecord().getId() + " expired after " + blockTimeout
						+ " ms. Current status: " + result);
			}

			// wait() must hold the monitor's lock, and a notify from the run's side ends the wait
			// before the 500 ms pass.
			synchronized (environment.getMonitorJobStatus()) {
				try {
					environment.getMonitorJobStatus().wait(pollIntervalMs);

				} catch (InterruptedException e) {
					throw new CloverServerException("Interrupted while awaiting job status: " + status, e);
				}
			}

			// update the result
			result = getRunStatus(environment);
		}

		// The second phase uses the same timer, so both phases share one time budget. It runs only
		// when the caller asked for a stopped run and either the target or the reached status is a
		// stop.
		if (stopped && (status.isStop() || result.isStop())) {
			// if the end run status is desired, wait until graph execution is completely finished
			while (!environment.isRuntimeEnvMark(AbstractLifeCycleStrategy.Mark.RELEASE_FINISHED)) {
				if (timer.getTime() > blockTimeout) {
					throw new TimeoutException("Waiting for execution status: " + status + " of run ID: " + environment.getRunRecord().getId() + " expired after " + blockTimeout
							+ " ms while awaiting environment release.");
				}
				synchronized (environment.getMonitorJobStatus()) {
					try {
						environment.getMonitorJobStatus().wait(pollIntervalMs);

					} catch (InterruptedException e) {
						throw new CloverServerException("Interrupted while awaiting job status: " + status, e);
					}
				}
			}

		}

		if (log.isDebugEnabled()) {
			log.debug("Waiting for execution status:" + status + " of run ID: " + environment.getRunRecord().getId() + " finished");
		}
	}

	/**
	 * Check whether the requested execution status has been reached.
	 *
	 * @param status
	 * @param expectedStatus
	 * @return true if the expected status has been reached
	 */
	private boolean isStatusReached(Result status, Result expectedStatus) {
		// first check the easy case when the expected status matches the actual
		// status
		if (status == expectedStatus)
			return true;
		// if the status is stopped, we won't get any other status
		if (status.isStop())
			return true;
		// if the expected status is enqueued or ready, we can also get running status instead of it
		if ((status == Result.RUNNING) && ((expectedStatus == Result.ENQUEUED) || (expectedStatus == Result.READY)))
			return true;

		// A stop status counts as reached whatever was expected, so waiting for RUNNING ends when
		// the run fails. For example, expecting FINISHED_OK while the status is RUNNING returns
		// false and polling continues.
		return false;
	}

    /**
     * Read once before the loop and again after each wait; it must return a non-null status, since
     * isStatusReached calls isStop on it.
     */
    abstract protected Result getRunStatus(IRuntimeEnvironment environment);
	
	
	@Resource
	public void setConfiguration(ServerConfiguration configuration) {
		this.configuration = configuration;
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
	public void setExecutionManager(JobManager executionManager) {
		this.executionManager = executionManager;
	}
	
	@Resource
	public void setLocalExecutionManager(JobRegistry localExecutionManager) {
		this.localExecutionManager = localExecutionManager;
	}
	
	@Resource
	public void setMasterWatchdogManager(MasterWatchdogManager masterWatchdogManager) {
		this.masterWatchdogManager = masterWatchdogManager;
	}
	
	/**
	 * Injected by the bean name "persistenceService"; the other services are injected by type.
	 */
	@Resource(name="persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
	}

}
