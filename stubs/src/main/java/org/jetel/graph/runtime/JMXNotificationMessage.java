// Stand-in for the ETL engine's user data of the engine's JMX notifications: the run they concern and their payload.
package org.jetel.graph.runtime;

import java.io.Serializable;

public class JMXNotificationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long runId;
	private final Object userData;

	public JMXNotificationMessage(long runId, Object userData) {
		this.runId = runId;
		this.userData = userData;
	}

	public Long getRunId() {
		return runId;
	}

	public Object getUserData() {
		return userData;
	}

	@Override
	public String toString() {
		return "run " + runId + ": " + userData;
	}
}
