package com.tordarel.server.commons.concurrent;

/**
 * A pooled task releasing or aborting (part of) a job run, run under the job's run ID. Without a
 * name the thread keeps its own name.
 */
public class JobReleaseTask extends NamedRunTask {

	public JobReleaseTask(String name, long runId, Runnable task) {
		super(name, runId, task);
	}

	/**
	 * The null name is kept by NamedRunTask as well, so toString() gives "JobReleaseTask[null]".
	 */
	public JobReleaseTask(long runId, Runnable task) {
		super(null, runId, task);
	}
}
