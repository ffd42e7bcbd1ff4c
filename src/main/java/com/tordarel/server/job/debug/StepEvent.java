package com.tordarel.server.job.debug;

import org.jetel.ctl.debug.DebugCommand;

/**
 * An event that gives a notice about a resumed thread and the step command it resumed for.
 * 
 */
public class StepEvent extends DebugRequest {
	
	/**
	 * Queued when a thread resumes, with the step command it resumed for.
	 */
	private static final long serialVersionUID3 = 1L;
	
	private DebugCommand.CommandType commandType;

	public StepEvent(long runId, long threadId, DebugCommand.CommandType commandType) {
		super(runId, threadId);
		
		// Null unless the command was STEP_IN, STEP_OUT or STEP_OVER.
		this.commandType = commandType;
	}
	
	public DebugCommand.CommandType getCommandType() {
		return commandType;
	}

}
