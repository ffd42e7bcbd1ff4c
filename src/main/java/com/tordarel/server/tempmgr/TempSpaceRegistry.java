package com.tordarel.server.tempmgr;

import com.tordarel.server.persistent.ServerTempSpace;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * What a temp file allocator needs to know: the temp spaces available on this node and the run
 * directories already created in them.
 */
public interface TempSpaceRegistry {

	/**
	 * @return the run directories of this node by run and temp space (the registry's own map,
	 *         allocators add new run directories to it)
	 */
	Map<RunTempSpaceKey, File> localTempDirectories();

	/**
	 * @return the active temp spaces of this node
	 */
	List<ServerTempSpace> availableTempSpaces();
}
