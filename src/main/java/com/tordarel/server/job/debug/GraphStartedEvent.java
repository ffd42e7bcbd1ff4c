package com.tordarel.server.job.debug;

/**
 * An event that gives a notice about a started graph.
 * 
 */
public class GraphStartedEvent extends RunEvent {

	private static final long serialVersionUID4 = 1L;

	public GraphStartedEvent(long runId) {
		super(runId);
	}
	
}
