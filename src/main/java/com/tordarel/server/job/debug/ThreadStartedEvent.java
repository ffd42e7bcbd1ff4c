package com.tordarel.server.job.debug;

/**
 * An event that gives a notice about a started thread.
 * 
 */
public class ThreadStartedEvent extends DebugRequest {
	
	private static final long serialVersionUID5 = 1L;

	public ThreadStartedEvent(long runId, long threadId) {
		super(runId, threadId);
	}

}
