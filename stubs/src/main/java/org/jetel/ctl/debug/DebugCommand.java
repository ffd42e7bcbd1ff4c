// Stand-in for the ETL engine's CTL debugger: command sent to a debugged CTL thread.
package org.jetel.ctl.debug;

import java.io.Serializable;

public class DebugCommand implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum CommandType {
		STEP_IN, STEP_OVER, STEP_OUT, RUN_TO_LINE, RESUME, SUSPEND, LIST_VARIABLES, EVALUATE
	}

	private final CommandType type;
	private final Object value;

	public DebugCommand(CommandType type, Object value) {
		this.type = type;
		this.value = value;
	}

	public CommandType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
