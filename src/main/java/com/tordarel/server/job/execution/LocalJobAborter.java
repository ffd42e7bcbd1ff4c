/*
 * Aborts a run held by the local execution manager and returns the run records it stopped, with
 * info or error messages. killLocalJob looks the run up by ID. A master run is handed to the
 * master watchdog manager. Any other run is flagged and stopped, either on its worker or through
 * its watchdog. Its child runs are then killed one by one via the job killer, and the method waits
 * for the job's final status. Failures in the non-master path are logged rather than thrown.
 */
package com.tordarel.server.job.execution;

import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobAborter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.authority.TransformationJob;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;
import com.tordarel.server.worker.commons.facade.api.Response.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Job aborter that handles local graphs
 * 
 */
public class LocalJobAborter extends AbstractJobAborter {
	private static Logger log = Logger.getLogger(LocalJobAborter.class);

	@Override
	public boolean isApplicableForRequest(RunRecord runRecord) {
		// Accepts any run record, so this aborter matches every request offered to it.
		return true;
	}

	@Override
	public Response<List<RunRecord>> killLocalJob(User user, long runId, boolean force) {
		if (log.isDebugEnabled()) {
			log.debug("Aborting local job, run ID #" + runId);
		}

        // The lookup is by run ID in the map of jobs still running; a run missing from it gets the
        // response from buildAbortResponse and no kill is attempted.
        Map<Long, IRuntimeEnvironment> runningJobs = localExecutionManager.getRunningJobsUnmodifiable();
        IRuntimeEnvironment runtimeEnvironment = runningJobs.get(runId);
        if (runtimeEnvironment == null) {
            return buildAbortResponse(runId);
        }
        Response<List<RunRecord>> result = new Response<List<RunRecord>>();
        result.setBean(new ArrayList<RunRecord>());
        // The cast assumes each running environment is a TransformationJob; any other type would
        // throw ClassCastException here.
        TransformationJob job = (TransformationJob) runtimeEnvironment;
		if (log.isDebugEnabled()) {
			log.debug("About to abort a still running job " + job);
		}

        if (job.getExecutionType() == RunRecord.ExecutionType.MASTER) {
        	if (log.isDebugEnabled()) {
        		log.debug("Request to kill a master job - delegating to mastetWatchdogManager");
        	}
        	// Master runs skip the local abort path entirely; the manager's messages and killed
        	// records are merged into this response.
        	Response<List<RunRecord>> masterResult = masterWatchdogManager.killMasterAndAllWorkers(job, true, force);
        	result.addMessages(masterResult);
        	result.getBean().addAll(masterResult.getBean());
        } else {
	        try {
	            abortJob(job);
	        } catch (Throwable e) {
	            log.error(e);
	        } finally {
	            // Because abortJob's Throwable is only logged, children are still killed and the
	            // final status still awaited when the abort itself failed.
	            try {
	                // kill child jobs, if any
	            	Set<Long> childrenRunIdsToAbort = job.collectRunIds(null, force);
	                if (log.isDebugEnabled() && !childrenRunIdsToAbort.isEmpty()) {
	                    log.debug("Found children to abort: " + childrenRunIdsToAbort);
	                }
	                // Each child is killed in its own try, so one failing child does not stop the
	                // others from being aborted.
	                for (Long childRunIdToAbort : childrenRunIdsToAbort) {
	                    try {
	                        RunRecord childRunRecord = job.getRunRecord2(childRunIdToAbort);
	                        Response<List<RunRecord>> killResult = jobKiller.killJob(job.getUser(), childRunRecord, force);
	                        // A null bean from the job killer is skipped rather than merged.
	                        if (killResult.getBean() != null) {
	                            result.getBean().addAll(killResult.getBean());
	                        }
	                    } catch (Exception e) {
	                        log.error(e);
	                    }
	                }
	                
	                if (log.isDebugEnabled()) {
	                    log.debug("About to release environment for " + job.getRunRecord());
	                }
	                
	                RunRecord killedJob = waitForFinalStatus(job);
	                if (log.isDebugEnabled()) {
	                    log.debug("Job state: " + killedJob.getStatus());
	                }
	                
	                // A stop status after waiting counts as killed and the record is added.
	                // Otherwise the record is left out and a time-out error carrying its ID and
	                // status is reported.
	                if (killedJob.getStatus().isStop()) {
	                    result.getBean().add(killedJob);
	                    result.addMessage(Message.createKeyMsg(MessageType.info, "MSG_GRAPH_KILLED").addParam(killedJob.getId()).addParam(
	                            killedJob.getStatus())); 
	                } else {
	                    result.addMessage(Message.createKeyMsg(MessageType.error, "MSG_GRAPH_KILL_TIMED_OUT").addParam(killedJob.getId()).addParam(
	                            killedJob.getStatus()));
	                }
	            } catch (Exception e) {
	                log.error(e);
	            }
	        }
        }
        log.info("Local job aborted, run ID #" + runId + ", result: " + result);
        return result;
	}

	private void abortJob(TransformationJob job) {
		// The abort flag is set before either stop route is taken, so it is set even when no
		// worker or watchdog is present.
		job.setAbortRequestFlag(true);
		
		// Runs on a worker are killed through the worker state by run ID; all others through their
		// watchdog.
		if (job.getRunRecord().isRunOnWorker()) {
			abortOnWorker(job);
		} else {
			abortWatchdog(job);

		}
	}

	private void abortOnWorker(TransformationJob job) {
			if (job.getWorkerState() != null) {
				job.getWorkerState().killRun(job.getRunRecord().getId());
			} else {
				// Nothing is killed when the worker state is absent; the later wait for the final
				// status decides whether the kill counts as done or timed out.
				log.warn("The runtime environment is missing worker");
			}
	}

	private void abortWatchdog(TransformationJob job) {
		if (job.getWatchDog() != null) {
			if (log.isDebugEnabled()) {
				log.debug("About to abort watchdog of " + job.getRunRecord());
			}

			job.getWatchDog().abort();
			if (log.isDebugEnabled()) {
				log.debug("Watchdog aborted");
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("The runtime environment is missing watchdog");
			}
		}
	}
}
