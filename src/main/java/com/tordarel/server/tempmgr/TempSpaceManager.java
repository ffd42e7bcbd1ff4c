package com.tordarel.server.tempmgr;

import com.tordarel.server.facade.api.exceptions.TempspaceUsedException;
import com.tordarel.server.facade.api.misc.TempSpaceInfo;
import com.tordarel.server.persistent.ServerTempSpace;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.Collection;
import java.util.List;

/**
 * Manages the temp spaces of the cluster: their records, directories and state on each node.
 * Bean "tempSpaceManager".
 */
public interface TempSpaceManager {

	/**
	 * Loads the temp spaces of this node (creating the default one when there is none) and
	 * creates their directories.
	 */
	void initialize();

	/** @return information on the temp spaces of all nodes */
	List<TempSpaceInfo> allTempSpacesInfo();

	/** @return information on the temp spaces of this node */
	List<TempSpaceInfo> localTempSpacesInfo();

	/** @return all temp spaces of this node */
	List<ServerTempSpace> localTempSpaces();

	/** @return the enabled, accessible temp spaces of this node */
	List<ServerTempSpace> activeLocalTempSpaces();

	/**
	 * @param checkOnly true to only check whether the temp space can be deleted
	 * @param ignoreFinished true to ignore run directories of finished runs
	 * @param deleteFiles true to delete the temp space's directory too
	 * @throws TempspaceUsedException when running jobs use the temp space
	 */
	Response<Boolean> deleteTempSpace(ServerTempSpace tempSpace, boolean checkOnly, boolean ignoreFinished, boolean deleteFiles)
			throws TempspaceUsedException;

	/** @return ids of the runs using the temp space */
	Response<Collection<Long>> getRunIdsUsingTempSpace(ServerTempSpace tempSpace);

	/** Creates the temp space on its node(s). */
	Response<Boolean> createTempSpace(ServerTempSpace tempSpace);

	/** Creates the temp space on this node only. */
	Response<Boolean> createSingleLocalTempSpace(ServerTempSpace tempSpace);

	/**
	 * A disabled temp space is left out of activeLocalTempSpaces but stays in localTempSpaces.
	 */
	Response<Boolean> disableTempSpace(ServerTempSpace tempSpace);

	/**
	 * Reverses disableTempSpace; the temp space is returned by activeLocalTempSpaces again only if
	 * it is also accessible.
	 */
	Response<Boolean> enableTempSpace(ServerTempSpace tempSpace);

	/** Called on this node when the temp space was changed elsewhere in the cluster. */
	Response<Object> tempSpaceUpdated(ServerTempSpace tempSpace);

	/** Called on this node when the temp space was created elsewhere in the cluster. */
	Response<Object> tempSpaceCreated(ServerTempSpace tempSpace);

	/** Checks the temp space's path. */
	Response<Object> validateTempSpace(ServerTempSpace tempSpace);

	/**
	 * The listener receives the create, delete, disable and enable events of this node's temp
	 * spaces.
	 */
	void setTempSpaceChangesListener(TempSpaceChangesListener listener);

	/**
	 * Provider of usage information for the temp spaces.
	 */
	void setTempSpaceUsageInfoProvider(TempSpaceUsageInfoProvider usageInfoProvider);
}
