/*
 * Holds a BreakpointConditionError for one run as a RunEvent: the constructor passes the run ID to
 * the superclass and stores the error, which the getter returns as given.
 */
package com.tordarel.server.job.debug;

import org.jetel.ctl.debug.BreakpointConditionError;

public class BreakpointConditionErrorJob extends RunEvent {

	private static final long serialVersionUID = 1L;
	
	private BreakpointConditionError breakpointConditionError;

	public BreakpointConditionErrorJob(long runId, BreakpointConditionError breakpointConditionError) {
		super(runId);
		this.breakpointConditionError = breakpointConditionError;
	}

	public BreakpointConditionError getBreakpointConditionError() {
		return breakpointConditionError;
	}	

}
