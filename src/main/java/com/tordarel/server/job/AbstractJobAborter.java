package com.tordarel.server.job;

import com.tordarel.server.cluster.ClusterInfoGatherer;
import com.tordarel.server.dao.PersistenceService;
import com.tordarel.server.execution.JobRegistry;
import com.tordarel.server.execution.MasterWatchdogManager;
import com.tordarel.server.execution.RunRecordManager;
import com.tordarel.server.facade.api.commands.JobExecutionCommand;
import com.tordarel.server.facade.api.exceptions.RunRecordNotFoundException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.util.LogUtils;

public abstract class AbstractJobAborter implements LocalJobKillStrategy {
	static final Logger log = LogManager.getLogger(AbstractJobAborter.class);

	/**
	 * Upper bound for waitForFinalStatus; after 15 seconds the last seen record is returned even
	 * if not stopped.
	 */
	private static final long KILL_WAIT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(15);

	public static final String KILLED_MESSAGE_KEY = "MSG_GRAPH_KILLED";
	public static final String KILL_TIMED_OUT_MESSAGE_KEY = "MSG_GRAPH_KILL_TIMED_OUT";

	protected ClusterInfoGatherer clusterInfoGatherer;
	protected PersistenceService persistenceService;
	protected JobManager executionManager;
	protected JobRegistry localExecutionManager;
	protected MasterWatchdogManager masterWatchdogManager;
	protected JobKiller jobKiller;
	protected RunRecordManager runRecordHelper;

	/**
	 * Logs information about aborting the job waiting in the local queue
	 * 
	 * @param runtimeEnv
	 *            runtime environment of the aborted job
	 */
	public static void logAbortInQueueInfo(IRuntimeEnvironment runtimeEnv) {

		// set the run id for logging
		Object oldRunId = LogUtils.getRunId();
		try {

			// The run id is set only for the duration of this log call; the finally block puts
			// back the previous value.
			LogUtils.putRunId(runtimeEnv.getRunRecord().getId());

			JobExecutionCommand jobExecCommand = runtimeEnv.getJobExecutionCommand();

			long runId = runtimeEnv.getRunRecord().getId();
			String jobUrl = runtimeEnv.getSandbox().getCode() + "/" + jobExecCommand.getJobFile();
			if (jobExecCommand.getExecutionLabel() != null) {
				jobUrl += " [" + jobExecCommand.getExecutionLabel() + "]";
			}

			String timeInQueue = null;
			// Queue time is logged only when the start time differs from the submit time.
			if (!runtimeEnv.getRunRecord().getStartTime().equals(runtimeEnv.getRunRecord().getSubmitTime())) {
				timeInQueue = DateUtils.getDurationString(runtimeEnv.getRunRecord().getSubmitTime(),
						runtimeEnv.getRunRecord().getStartTime());
			}

			String msg = "Aborting job in queue: " + jobUrl + "\n" + "\t Run ID: \t\t" + runId + "\n" + ((timeInQueue != null)
					? "\t Time in queue: \t" + timeInQueue : "");

			log.info(msg);
		} finally {
			// restore the previous run id
			LogUtils.removeRunId(oldRunId);
		}
	}

	/**
	 * Builds the abort response for a job that is not running anymore. The job
	 * is looked up among done jobs, then in the persisted run records.
	 * 
	 * @param jobId
	 *            run id of the job
	 * @return response with the found run records
	 */
	protected Response<List<RunRecord>> buildAbortResponse(long jobId) {
		log.debug("The job to abort does not seem to be running anymore");
		Response<List<RunRecord>> response = new Response<List<RunRecord>>();
		response.setBean(new ArrayList<RunRecord>());

		// The in-memory done jobs are checked first; persistence is queried only when the job is
		// not found there.
		IRuntimeEnvironment doneEnv = localExecutionManager.getDoneJobsUnmodifiable().get(jobId);

		if (doneEnv != null) {
			log.debug("The job is among done jobs: " + doneEnv.getRunRecord());
			response.getBean().add(doneEnv.getRunRecord());
			response.addMessage(
					Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_IS_NOT_RUNNING").addParam(jobId));
		} else {
			// Only positive ids are looked up in persistence; other ids get a message that the run
			// record is not persistent.
			if (jobId > 0) {
				RunRecord runRecord = persistenceService.findRunRecordByRunId(jobId);
				if (runRecord == null) {
					// A positive id with no persisted record is reported as an exception, not as
					// an empty response.
					throw new RunRecordNotFoundException(jobId);
				}
				// add run record to response only when it is a local job
				if (clusterInfoGatherer.getNodeId().equals(runRecord.getNodeId())) {
					response.getBean().add(runRecord);
				}
				response.addMessage(Message.createKeyMsg(Response.MessageType.info,
						"MSG_GRAPH_IS_NOT_RUNNING").addParam(runRecord.getId()).addParam(runRecord.getStatus()));
			} else {
				response.addMessage(
						Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_IS_NOT_RUNNING").addParam(jobId));
				response.addMessage(
						Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_RUN_RECORD_IS_NOT_PERSISTENT"));
			}
		}
		return response;
	}

	/**
	 * <p>
	 * <b>Releases</b> specified environment and <b>waits</b> until its run
	 * record reaches a stopped status or the wait times out.
	 * </p>
	 *
	 * @param environment
	 *            the environment whose record is to be obtained.
	 * @return the latest run record of the environment.
	 */
	protected RunRecord waitForFinalStatus(IRuntimeEnvironment environment) {
		// release the environment
		executionManager.releaseEnvironment(environment);
		log.debug("Environment released");

		// wait for the graph to be really stopped
		RunRecord runRecord = environment.getRunRecord();
		log.debug("Awaiting job to be in stopped state");
		long startTime = System.currentTimeMillis();
		// Polls until a stop status, re-reading the record each time, because the environment may
		// replace it.
		while (!runRecord.getStatus().isStop()) {
			if (System.currentTimeMillis() - startTime > KILL_WAIT_TIMEOUT_MILLIS) {
				log.warn("Waiting for the final status timed out");
				break;
			}
			// The status is checked again under the lock so a notification sent just before wait
			// is not waited on needlessly; the 100 ms wait bounds each poll anyway.
			synchronized (environment) {
				try {
					if (!runRecord.getStatus().isStop()) {
						environment.wait(100);
					}
				} catch (InterruptedException e) {
					// On interrupt the loop stops and the latest record is returned, but the
					// thread's interrupt status is not restored.
					log.warn("Waiting for the final status was interrupted");
					break;
				}
			}
			runRecord = environment.getRunRecord();
		}
		return runRecord;
	}

	@Resource
	public void setClusterInfoGatherer(final ClusterInfoGatherer clusterInfoGatherer) {
		this.clusterInfoGatherer = clusterInfoGatherer;
	}

	@Resource(name = "persistenceService")
	public void setPersistenceService(PersistenceService persistenceService) {
		this.persistenceService = persistenceService;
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
	public void setMasterWatchdogManager(MasterWatchdogManager watchdogManager) {
		this.masterWatchdogManager = watchdogManager;
	}

	@Resource
	public void setJobKiller(JobKiller jobKiller) {
		this.jobKiller = jobKiller;
	}

	@Resource
	public void setRunRecordHelper(RunRecordManager runRecordHelper) {
		this.runRecordHelper = runRecordHelper;
	}
}
