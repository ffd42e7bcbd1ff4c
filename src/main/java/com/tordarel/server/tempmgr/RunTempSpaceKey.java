/*
 * Immutable pair of run id and temp space, used as a map key; two keys match when their run ids
 * are equal and their temp spaces are equal.
 */
package com.tordarel.server.tempmgr;

import com.tordarel.server.persistent.ServerTempSpace;

/**
 * Tuple of execution id and temp space.
 * 
 */
public final class RunTempSpaceKey {

	public final long runId;

	public final ServerTempSpace tempSpace;

	public RunTempSpaceKey(long runId, ServerTempSpace tempSpace) {
		// Rejecting null here lets equals call tempSpace.equals without a null check.
		if (tempSpace == null) {
			throw new IllegalArgumentException("param. tempSpace can not be null");
		}
		this.runId = runId;
		this.tempSpace = tempSpace;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit run id into an int by XORing its high and low halves, as Long.hashCode
		// does.
		result = prime * result + (int) (runId ^ (runId >>> 32));
		result = prime * result + ((tempSpace == null) ? 0 : tempSpace.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof RunTempSpaceKey))
			return false;
		RunTempSpaceKey other = (RunTempSpaceKey) obj;
		if (runId != other.runId)
			return false;
		if (!tempSpace.equals(other.tempSpace))
			return false;
		return true;
	}

}
