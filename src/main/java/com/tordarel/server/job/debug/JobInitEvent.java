package com.tordarel.server.job.debug;

/**
 * An initialization event that gives a notice about a created job.
 * 
 */
public class JobInitEvent extends RunEvent {

	private static final long serialVersionUID2 = 1L;

	public JobInitEvent(long runId) {
		super(runId);
	}
	
}
