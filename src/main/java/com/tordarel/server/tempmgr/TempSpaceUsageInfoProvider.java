package com.tordarel.server.tempmgr;

import com.tordarel.server.persistent.ServerTempSpace;

import java.util.Set;

/**
 * Tells which runs have temp files in a temp space.
 */
public interface TempSpaceUsageInfoProvider {

	/**
	 * @param onlyRunning true to count only runs that are still running
	 * @return ids of the runs with a run directory in the temp space
	 */
	Set<Long> getUsingGraphRunIds(ServerTempSpace tempSpace, boolean onlyRunning);
}
