/*
 * Aborts a wrangler run on this node. It sets the environment's abort flag, kills the child graph
 * job if one has been recorded, and then waits for the wrangler run to reach a stop status. The
 * response lists the records returned by the child kill, plus the wrangler record if it stopped,
 * and carries either an info message or a timeout error message.
 */
package com.tordarel.server.job.wrangler;

import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobAborter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetel.graph.JobType;

public class WranglerJobKiller extends AbstractJobAborter {

	private static Logger logger = LogManager.getLogger(WranglerJobKiller.class);

	@Override
	public boolean isApplicableForRequest(RunRecord runRecord) {
		return runRecord.getJobType() == JobType.WRANGLER_JOB;
	}

	@Override
	public Response<List<RunRecord>> killLocalJob(User user, long runId, boolean force) {
		logger.debug("Aborting local job, run ID #" + runId);

		//job on this cluster node
		IRuntimeEnvironment env = localExecutionManager.getRunningJobsUnmodifiable().get(runId);
		if (env == null) {
			// When no running environment exists locally for the run ID, the answer comes from
			// buildAbortResponse instead.
			return buildAbortResponse(runId);
		}
		
		Response<List<RunRecord>> result = new Response<>();
		result.setBean(new ArrayList<RunRecord>());

		try {
			WranglerRuntimeEnvironment wranglerEnvironment = (WranglerRuntimeEnvironment) env;

			// The flag makes executeGraph skip a child start that has not happened yet, and makes
			// the release strategy finish the run as ABORTED.
			wranglerEnvironment.setAbortRequestFlag(true);

			RunRecord childRunRecord = wranglerEnvironment.getChildRunRecordSnapshot();
			if (childRunRecord != null) {
				//abort the child job
				try {
					Response<List<RunRecord>> childResult = jobKiller.killJob(wranglerEnvironment.getUser(), childRunRecord, force);

					if (childResult.getBean() != null) {
						result.getBean().addAll(childResult.getBean());
					}
				} catch (Exception e) {
					// A failed child kill is only logged; the wait below still runs.
					logger.error(e);
				}
			}

			RunRecord latestRunRecord = waitForFinalStatus(wranglerEnvironment);

			if (logger.isDebugEnabled()) {
				logger.debug("Job state: " + latestRunRecord.getStatus());
			}

			// A stop status adds the record and an info message. Otherwise an error message
			// reports a timeout, and the record is left out of the list.
			if (latestRunRecord.getStatus().isStop()) {
				result.getBean().add(latestRunRecord);
				result.addMessage(Message.createKeyMsg(Response.MessageType.info, "MSG_GRAPH_KILLED")
						.addParam(latestRunRecord.getId()).addParam(latestRunRecord.getStatus()));
			} else {
				result.addMessage(Message.createKeyMsg(Response.MessageType.error, "MSG_GRAPH_KILL_TIMED_OUT")
						.addParam(latestRunRecord.getId()).addParam(latestRunRecord.getStatus()));
			}
		} catch (Exception e) {
			logger.error(e);
		}

		logger.info("Local job aborted, run ID #" + runId + ", result: " + result);

		return result;
	}

}
