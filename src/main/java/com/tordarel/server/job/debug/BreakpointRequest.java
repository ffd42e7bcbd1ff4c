/*
 * Carries a breakpoint change for one debug session as a run event, with an optional command type
 * and a mutable flag that a consumer can set once it has processed the request.
 */
package com.tordarel.server.job.debug;

import org.jetel.ctl.debug.Breakpoint;
import org.jetel.ctl.debug.DebugCommand;

public class BreakpointRequest extends DebugRequest {

	private static final long serialVersionUID = 1L;

	private DebugCommand.CommandType commandType;
	
	private Breakpoint breakpoint;
	
	private boolean handled;
	
	public BreakpointRequest(long scheduledRuntime, long sessionId, DebugCommand.CommandType commandType, Breakpoint breakpoint) {
		super(scheduledRuntime, sessionId);
		this.commandType = commandType;
		this.breakpoint = breakpoint;
	}
	
	/**
	 * Leaves the command type null, so callers of getCommandType must handle a missing type.
	 */
	public BreakpointRequest(long scheduledRuntime, long sessionId, Breakpoint breakpoint) {
		this(scheduledRuntime, sessionId, null, breakpoint);
	}
	
	public DebugCommand.CommandType getCommandType() {
		return commandType;
	}
	
	public Breakpoint getBreakpoint() {
		return breakpoint;
	}

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}
	
}
