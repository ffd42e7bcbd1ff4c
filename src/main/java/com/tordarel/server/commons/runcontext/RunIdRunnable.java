package com.tordarel.server.commons.runcontext;

import java.util.Objects;

import org.jetel.util.LogUtils;

/**
 * A runnable decorator which sets run ID via LogUtils before running {@link #task} and removes it afterwards.
 * 
 * @see LogUtils#putRunId(long)
 * @see LogUtils#getRunId()
 * @see LogUtils#removeRunId(Object)
 *
 */
public class RunIdRunnable implements Runnable {

	private final long runId;
	private final String threadName;
	private final Runnable task;
	
	public RunIdRunnable(long runId, Runnable task) {
		this(null, runId, task);
	}
	
	/**
	 * Constructs a wrapper with task to be run under context of given run ID and optionally changed thread name.
	 * @param threadName temporary thread name. If null, the original name is kept.
	 * @param runId runId to be used during execution.
	 * @param task non-null task
	 */
	public RunIdRunnable(String threadName, long runId, Runnable task) {
		this.threadName = threadName;
		this.runId = runId;
		Objects.requireNonNull(task);
		this.task = task;
	}

	@Override
	public final void run() {
		final Thread currentThread = Thread.currentThread();
		final String originalName = currentThread.getName();
		// Captured first so the finally block can hand the caller's run ID back.
		Object previousRunId = LogUtils.getRunId();
		try {
			if (threadName != null) {
				currentThread.setName(threadName);
			}
			LogUtils.putRunId(runId);
			task.run();
		} finally {
			if (threadName != null) {
				currentThread.setName(originalName);
			}
			// Runs even if the task throws, so a pooled thread never keeps this job's run ID.
			LogUtils.removeRunId(previousRunId);
		}
	}
}
