// Stand-in for the ETL engine's CTL debugger: CTL thread known to the debugger.
package org.jetel.ctl.debug;

import java.io.Serializable;

public class Thread implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String name;
	private volatile boolean suspended;
	private volatile boolean stepping;

	public Thread(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public boolean isStepping() {
		return stepping;
	}

	public void setStepping(boolean stepping) {
		this.stepping = stepping;
	}
}
