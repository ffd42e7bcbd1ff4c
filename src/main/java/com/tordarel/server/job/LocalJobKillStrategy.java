/*
 * Kills a local job for a user, optionally forcibly, returning run records; isApplicableForRequest
 * selects the implementation for a given run record.
 */
package com.tordarel.server.job;

import com.tordarel.server.persistent.RunRecord;
import com.tordarel.server.persistent.User;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.List;

public interface LocalJobKillStrategy {

	Response<List<RunRecord>> killLocalJob(User user, long jobId, boolean forceKill); 

	boolean isApplicableForRequest(RunRecord runRecord);
	
}
