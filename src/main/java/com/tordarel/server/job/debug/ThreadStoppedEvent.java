package com.tordarel.server.job.debug;

/**
 * An event that gives a notice about a stopped thread.
 * 
 */
public class ThreadStoppedEvent extends DebugRequest {

	private static final long serialVersionUID6 = 1L;

	public ThreadStoppedEvent(long runId, long threadId) {
		super(runId, threadId);
	}

}
