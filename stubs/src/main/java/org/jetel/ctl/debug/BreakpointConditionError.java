// Stand-in for the ETL engine's CTL debugger: failure to evaluate a breakpoint's condition.
package org.jetel.ctl.debug;

import java.io.Serializable;

public class BreakpointConditionError implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Breakpoint breakpoint;
	private final String errorMessage;

	public BreakpointConditionError(Breakpoint breakpoint, String errorMessage) {
		this.breakpoint = breakpoint;
		this.errorMessage = errorMessage;
	}

	public Breakpoint getBreakpoint() {
		return breakpoint;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
