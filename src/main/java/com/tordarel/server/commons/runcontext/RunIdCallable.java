package com.tordarel.server.commons.runcontext;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.jetel.util.LogUtils;

/**
 * A callable wrapper which sets run ID via LogUtils before running {@link #task} and removes it afterwards.
 * 
 * @see LogUtils#putRunId(long)
 * @see LogUtils#getRunId()
 * @see LogUtils#removeRunId(Object)
 * @param <V>
 *
 */
public class RunIdCallable<V> implements Callable<V> {

	private final long runId;
	private final String threadName;
	private final Callable<V> task;
	
	public RunIdCallable(long runId, Callable<V> task) {
		this(null, runId, task);
	}
	
	/**
	 * Constructs a wrapper with task to be run under context of given run ID and optionally changed thread name.
	 * @param threadName temporary thread name. If null, the original name is kept.
	 * @param runId runId to be used during execution.
	 * @param task non-null task
	 */
	public RunIdCallable(String threadName, long runId, Callable<V> task) {
		Objects.requireNonNull(task);
		this.threadName = threadName;
		this.runId = runId;
		this.task = task;
	}

	@Override
	public V call() throws Exception {
		// Name and previous run ID are captured before any change so finally can restore them.
		final Thread currentThread = Thread.currentThread();
		final String originalName = currentThread.getName();
		Object previousRunId = LogUtils.getRunId();
		try {
			if (threadName != null) {
				currentThread.setName(threadName);
			}
			LogUtils.putRunId(runId);
			return task.call();
		} finally {
			if (threadName != null) {
				currentThread.setName(originalName);
			}
			// Restores the outer run ID rather than clearing it, so nested wrappers keep the
			// caller's context.
			LogUtils.removeRunId(previousRunId);
		}
	}
}
