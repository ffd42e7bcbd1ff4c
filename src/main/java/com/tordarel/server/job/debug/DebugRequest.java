/*
 * Base for run events addressed to one debug session, which is named by an immutable session id.
 */
package com.tordarel.server.job.debug;

public abstract class DebugRequest extends RunEvent {

	private static final long serialVersionUID = 1L;

	final protected long sessionId;

	public DebugRequest(long scheduledRuntime, long sessionId) {
		super(scheduledRuntime);
		this.sessionId = sessionId;
	}
	
	public long getSessionId() {
		return sessionId;
	}

}
