// Stand-in for the ETL engine's CTL debugger: state of a CTL thread reported by the debugger: where it stopped and for which command.
package org.jetel.ctl.debug;

import java.io.Serializable;

public class DebugStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long threadId;
	private final String sourceFilename;
	private final int line;
	private final DebugCommand.CommandType forCommand;

	public DebugStatus(long threadId, String sourceFilename, int line, DebugCommand.CommandType forCommand) {
		this.threadId = threadId;
		this.sourceFilename = sourceFilename;
		this.line = line;
		this.forCommand = forCommand;
	}

	public long getThreadId() {
		return threadId;
	}

	public String getSourceFilename() {
		return sourceFilename;
	}

	public int getLine() {
		return line;
	}

	/** The command the thread stopped after; null when it stopped at a breakpoint. */
	public DebugCommand.CommandType getForCommand() {
		return forCommand;
	}
}
