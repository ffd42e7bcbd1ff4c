/*
 * A run event that holds only its scheduled runtime and no session id.
 */
package com.tordarel.server.job.debug;

public class SimpleDebugRequest extends RunEvent {

	private static final long serialVersionUID = 1L;

	public SimpleDebugRequest(long scheduledRuntime) {
		super(scheduledRuntime);
	}

}
