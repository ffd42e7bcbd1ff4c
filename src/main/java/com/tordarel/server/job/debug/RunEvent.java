/*
 * Serializable base for debug events, which JobDebugService queues per run id until a caller
 * drains them.
 */
package com.tordarel.server.job.debug;

import java.io.Serializable;

/**
 * A parent class for debug events.
 * 
 */
public abstract class RunEvent implements Serializable {
	
	private static final long serialVersionUID1 = 1L;

	/**
	 * Fixed at construction, so an event never moves between runs' queues.
	 */
	protected final long runId;
	
	protected RunEvent(long runId) {
		this.runId = runId;
	}
	
	public long getRunId() {
		return runId;
	}
}
