/*
 * A job event typed by WranglerJobEventType, the only type its constructor takes; getType relies
 * on this for its cast. createCopy copies the job state into a new event of the same type.
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.enums.WranglerJobEventType;

/**
 * Life-cycle event of a wrangler job run.
 */
public class WranglerJobServerEvent extends JobServerEvent {

	private static final long serialVersionUID = 562047665604870114L;

	public WranglerJobServerEvent(WranglerJobEventType type) {
		super(type);
	}

	@Override
	public WranglerJobEventType getType() {
		return (WranglerJobEventType) super.getType();
	}

	@Override
	public WranglerJobServerEvent createCopy() {
		return copyJobStateTo(new WranglerJobServerEvent(getType()));
	}
}
