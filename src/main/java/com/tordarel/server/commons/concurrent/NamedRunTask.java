package com.tordarel.server.commons.concurrent;

import com.tordarel.server.commons.runcontext.RunIdRunnable;

/**
 * A pooled task of a job run: runs the given runnable under the job's run ID (for logging) in a
 * thread temporarily named after the task. See {@link RunIdRunnable}.
 */
public class NamedRunTask extends RunIdRunnable {

	/**
	 * The name is kept here as well as passed to the superclass, so getName() and toString() read
	 * it from this field.
	 */
	private final String name;

	public NamedRunTask(String name, long runId, Runnable task) {
		super(name, runId, task);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + "]";
	}
}
