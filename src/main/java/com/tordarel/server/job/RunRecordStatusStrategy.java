/*
 * Answers status, log, log-size and archived Wrangler subgraph requests for run records.
 * JobManager uses the first registered implementation whose isApplicableForRequest accepts the
 * record, and its zip log collection passes position 0.
 */
package com.tordarel.server.job;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.io.InputStream;

import org.jetel.graph.Result;

public interface RunRecordStatusStrategy {

	boolean isApplicableForRequest(RunRecord runRecord);

	Response<RunRecord> getExecutionCurrentStatus(User user, RunRecord runRecord,
			Result expectedResult, boolean omitGraphElementStatistics, long flags);
	
	RunRecord getRunRecordForRunningLocally(RunRecord runRecord, Result expectedResult,
			boolean omitGraphElementStatistics, long flags);

	InputStream getExecutionLogs(User user, RunRecord runRecord, long position);
	
	/**
	 * JobManager turns a null return into WranglerSubgraphNotFoundException.
	 */
	InputStream getArchivedWranglerSubgraph(User user, RunRecord runRecord);
	
	long getExecutionLogSize(RunRecord runRecord);

}
