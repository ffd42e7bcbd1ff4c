package com.tordarel.server.commons.concurrent;

import com.tordarel.server.commons.runcontext.RunIdCallable;

import java.util.concurrent.Callable;

/**
 * A pooled task of a job run: runs the given callable under the job's run ID (for logging) in a
 * thread temporarily named after the task. See {@link RunIdCallable}.
 */
public class RunIdAwareCallable<V> extends RunIdCallable<V> {

	/**
	 * This adds nothing to RunIdCallable. The name, run ID and callable are passed on as given.
	 */
	public RunIdAwareCallable(String name, long runId, Callable<V> task) {
		super(name, runId, task);
	}
}
