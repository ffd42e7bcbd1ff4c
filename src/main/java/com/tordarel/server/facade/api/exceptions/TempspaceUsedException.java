package com.tordarel.server.facade.api.exceptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A temp space cannot be removed because executions use it.
 */
public class TempspaceUsedException extends CloverServerException {

	private static final long serialVersionUID = 6303216209317669232L;

	/**
	 * What uses the temp space.
	 */
	public static enum UsedBy {
		/** only finished executions, their temp files may be removed by force */
		ONLY_FINISHED,
		/** executions still running use it too */
		ALSO_RUNNING
	}

	private final long tempSpaceId;
	private final UsedBy usedBy;
	private final List<Long> runIds;

	public TempspaceUsedException(long tempSpaceId, UsedBy usedBy, Collection<Long> runIds) {
		// Any usedBy other than ALSO_RUNNING, null included, reads as "finished"; run ids print as
		// a list, e.g. [3, 5].
		super("Temp space #" + tempSpaceId + " is used by " + (usedBy == UsedBy.ALSO_RUNNING ? "running" : "finished")
				+ " executions " + runIds);
		this.tempSpaceId = tempSpaceId;
		this.usedBy = usedBy;
		// Copied, so later changes to the caller's collection do not show; null becomes an empty
		// list.
		this.runIds = runIds == null ? Collections.<Long>emptyList() : new ArrayList<>(runIds);
	}

	public long getTempSpaceId() {
		return tempSpaceId;
	}

	public UsedBy getUsedBy() {
		return usedBy;
	}

	public List<Long> getRunIds() {
		return Collections.unmodifiableList(runIds);
	}
}
