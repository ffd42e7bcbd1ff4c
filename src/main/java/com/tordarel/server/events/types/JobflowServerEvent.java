/*
 * Job event for jobflow runs: the constructor passes a JobflowEventType up, getType narrows it
 * back, and createCopy builds a new instance carrying the copied job state.
 */
package com.tordarel.server.events.types;

import com.tordarel.server.persistent.enums.JobflowEventType;

/**
 * Life-cycle event of a jobflow run.
 */
public class JobflowServerEvent extends JobServerEvent {

	private static final long serialVersionUID = 5589263001796788870L;

	public JobflowServerEvent(JobflowEventType type) {
		super(type);
	}

	@Override
	public JobflowEventType getType() {
		return (JobflowEventType) super.getType();
	}

	@Override
	public JobflowServerEvent createCopy() {
		return copyJobStateTo(new JobflowServerEvent(getType()));
	}
}
