// Stand-in for the ETL engine's CTL debugger: target of a "run to line" command.
package org.jetel.ctl.debug;

import java.io.Serializable;

public class RunToMark implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final int line;
	private boolean skipBreakpoints;

	public RunToMark(String source, int line) {
		this.source = source;
		this.line = line;
	}

	public String getSource() {
		return source;
	}

	public int getLine() {
		return line;
	}

	public boolean isSkipBreakpoints() {
		return skipBreakpoints;
	}

	public void setSkipBreakpoints(boolean skipBreakpoints) {
		this.skipBreakpoints = skipBreakpoints;
	}
}
