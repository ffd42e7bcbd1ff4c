// Stand-in for the ETL engine's CTL debugger: frame of a CTL thread's call stack.
package org.jetel.ctl.debug;

import java.io.Serializable;

public class StackFrame implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long callId;
	private final String name;
	private final String file;
	private final int lineNumber;
	private final String[] paramTypes;
	private final boolean synthetic;
	private final boolean generated;

	public StackFrame(long callId, String name, String file, int lineNumber, String[] paramTypes, boolean synthetic, boolean generated) {
		this.callId = callId;
		this.name = name;
		this.file = file;
		this.lineNumber = lineNumber;
		this.paramTypes = paramTypes;
		this.synthetic = synthetic;
		this.generated = generated;
	}

	public long getCallId() {
		return callId;
	}

	public String getName() {
		return name;
	}

	public String getFile() {
		return file;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/** Types of the function's parameters; null for a frame that is not a function call. */
	public String[] getParamTypes() {
		return paramTypes;
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	public boolean isGenerated() {
		return generated;
	}
}
