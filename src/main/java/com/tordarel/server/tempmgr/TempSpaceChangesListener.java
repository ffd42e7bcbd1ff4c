package com.tordarel.server.tempmgr;

import com.tordarel.server.persistent.ServerTempSpace;

/**
 * Is told by the temp space manager when a temp space of this node is created, deleted,
 * disabled or enabled.
 */
public interface TempSpaceChangesListener {

	/**
	 * One callback for each kind of change, each given the affected temp space.
	 */
	void tempSpaceCreated(ServerTempSpace tempSpace);

	void tempSpaceDeleted(ServerTempSpace tempSpace);

	void tempSpaceDisabled(ServerTempSpace tempSpace);

	void tempSpaceEnabled(ServerTempSpace tempSpace);
}
