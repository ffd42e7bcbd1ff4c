/*
 * Answers status, log and archived wrangler subgraph requests for runs that another cluster node
 * executes, by forwarding each call through clusterProxy with the record's node ID and run ID.
 * isApplicableForRequest selects this strategy only when the record has a non-null node ID that
 * differs from this node's ID. getExecutionCurrentStatus asks that node for a fresh record and
 * falls back to the stored database record when the node can't be reached. The fallback carries a
 * warning unless the stored status is already a stop state. The methods that read the status of a
 * locally running job throw UnsupportedOperationException.
 */
package com.tordarel.server.job.parallel;

import com.tordarel.commons.utils.ExceptionUtils;
import com.tordarel.server.facade.api.exceptions.NodeUnavailableException;
import com.tordarel.server.facade.api.exceptions.TimeoutException;
import com.tordarel.server.facade.api.misc.IRuntimeEnvironment;
import com.tordarel.server.job.AbstractJobStatusWaiter;
import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Message;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.jetel.graph.Result;
import org.springframework.remoting.RemoteAccessException;

public class NodeDelegateStatusStrategy extends AbstractJobStatusWaiter {

	
	/**
	 * Message key for the warning attached to a fallback response; the run ID is added as its only
	 * parameter.
	 */
	final private static String CANNOT_GET_RUNNING_JOB_STATUS_KEY = "MSG_CANNOT_GET_RUNNING_JOB_STATUS";

	@Override
	public boolean isApplicableForRequest(RunRecord runRecord) {
		final String myNodeId = clusterInfoGatherer.getNodeId();

		// records with null nodeID are not handled by this strategy
		if (runRecord.getNodeId() != null) {
			// Example: with this node "A", a record on node "B" is handled here, while a record on
			// "A" or with a null node ID is not.
			if (!myNodeId.equals(runRecord.getNodeId())) { // execution is proceeded by another node
				return true;
			}
		}
		return false;
	}

	@Override
	public Response<RunRecord> getExecutionCurrentStatus(User user, RunRecord actualDbRecord, Result userRequest, boolean postponeReaction, long waitTime) {

		RunRecord result = null;
		// Start time, used only to report how many milliseconds had passed when a read timeout
		// ends the wait.
		long waitFrom = System.currentTimeMillis();
		
		try {
			result = clusterProxy.getRunRecordForRunningGraph(actualDbRecord.getNodeId(), actualDbRecord.getId(), userRequest, postponeReaction, waitTime);
		} catch (NodeUnavailableException e) {
			if (actualDbRecord.getStatus().isStop()) {
				// the job is already stopped, so the stored record is delivered without a warning
				return loadRunRecordResponse(actualDbRecord);
			}
			Response<RunRecord> response = loadRunRecordResponse(actualDbRecord);
			response.addMessage(Message.createKeyMsg(Response.MessageType.warn, CANNOT_GET_RUNNING_JOB_STATUS_KEY, e).addParam(actualDbRecord.getId()));
			return response;
		} catch (RemoteAccessException e) {
			// Without a requested target status, a remote failure is handled like node
			// unavailability: the stored record is returned instead of the error being thrown.
			if (userRequest == null) {
				if (actualDbRecord.getStatus().isStop()) {
					// ditto, see above: the job is already stopped
					return loadRunRecordResponse(actualDbRecord);
				}
				Response<RunRecord> response = loadRunRecordResponse(actualDbRecord);
				response.addMessage(Message.createKeyMsg(Response.MessageType.warn, CANNOT_GET_RUNNING_JOB_STATUS_KEY, e).addParam(actualDbRecord.getId()));
				return response;
			} 
			long currentWaitTime = System.currentTimeMillis() - waitFrom;
			// Only a SocketTimeoutException in the cause chain becomes a TimeoutException that
			// reports the elapsed time; any other remote error is rethrown unchanged.
			if (ExceptionUtils.isCausedBy(e, SocketTimeoutException.class)) {
				throw new TimeoutException(
						"Waiting for execution status:" + userRequest + " of runID:" + actualDbRecord.getId() + " expired after " + currentWaitTime + 
						" millis due to synchronous nodeAPI limit (check config property \"cluster.sync.connection.readTimeout\")."
								+ " Current status is unknown");
			} else {
				throw e;
			}
		}

		// A null answer from the remote node falls through to the stored record, without a
		// warning.
		if (result != null) {
			Response<RunRecord> response = new Response<>();
			response.setBean(result);
			return response;
		}

		return loadRunRecordResponse(actualDbRecord);
	}

	@Override
	public RunRecord getRunRecordForRunningLocally(RunRecord runRecord, Result userRequest, boolean postponeReaction, long waitTime) {
		throw new UnsupportedOperationException("This strategy (" + this + ") cannot obtain status of locally running job");
	}

	@Override
	public InputStream getExecutionLogs(User user, RunRecord runRecord, long offset) {
		// Log and subgraph streams, and the log size below, are served by the node recorded as
		// executing the run.
		return clusterProxy.getExecutionLogs(runRecord.getNodeId(), user, runRecord.getId(), offset);
	}
	
	@Override
	public InputStream getArchivedWranglerSubgraph(User user, RunRecord runRecord) {
		return clusterProxy.getArchivedWranglerSubgraph(runRecord.getNodeId(), user, runRecord.getId());
	}

	@Override
	public long getExecutionLogSize(RunRecord runRecord) {
		return clusterProxy.getExecutionLogSize(runRecord.getNodeId(), runRecord.getId());
	}

	@Override
	protected Result getRunStatus(IRuntimeEnvironment runtimeEnvironment) {
		throw new UnsupportedOperationException("NodeDelegateStatusStrategy can't obtain current status.");
	}

}
