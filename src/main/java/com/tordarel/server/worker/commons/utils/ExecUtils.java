package com.tordarel.server.worker.commons.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for running tasks in other threads.
 */
public final class ExecUtils {

	private ExecUtils() {
	}

	/**
	 * Creates daemon threads named "prefix-N"; subclasses may rename the created threads.
	 */
	public static class DaemonThreadFactory implements ThreadFactory {

		/**
		 * Shared by all factories, so factories without a name get distinct prefixes: daemon-1,
		 * daemon-2, and so on.
		 */
		private static final AtomicInteger POOL_NUMBER = new AtomicInteger();

		private final String prefix;

		private final AtomicInteger threadNumber = new AtomicInteger();

		public DaemonThreadFactory() {
			this("daemon-" + POOL_NUMBER.incrementAndGet());
		}

		public DaemonThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Numbering starts at 1 in each factory, for example timeout-task-1.
			Thread thread = new Thread(r, prefix + "-" + threadNumber.incrementAndGet());
			// Daemon threads do not keep the JVM alive, so a task left running after a timeout
			// cannot hold up shutdown.
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * Runs the task in a new daemon thread and waits at most the given time for its result. On
	 * timeout the thread is interrupted and left behind.
	 * 
	 * @return the result of the task
	 * @throws TimeoutException when the task did not finish in time
	 * @throws Exception the exception thrown by the task
	 */
	public static <T> T runWithTimeout(Callable<T> task, long timeout, TimeUnit unit) throws Exception {
		// Each call gets its own single-thread executor, and shutdownNow in finally releases it on
		// every path.
		final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("timeout-task"));
		try {
			final Future<T> future = executor.submit(task);
			try {
				return future.get(timeout, unit);
			} catch (TimeoutException e) {
				// Interrupts the task. A task that ignores interrupts keeps running in its daemon
				// thread.
				future.cancel(true);
				throw e;
			} catch (ExecutionException e) {
				Throwable cause = e.getCause();
				// Rethrows the task's own exception instead of the ExecutionException. A cause
				// that is neither an Exception nor an Error stays wrapped.
				if (cause instanceof Exception) {
					throw (Exception) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw e;
			}
		} finally {
			executor.shutdownNow();
		}
	}

	/**
	 * Runs the runnable in a new daemon thread and waits at most the given time for it.
	 * 
	 * @throws TimeoutException when it did not finish in time
	 */
	public static void runWithTimeout(Runnable task, long timeout, TimeUnit unit) throws Exception {
		// The callable wrapper returns null as its result.
		runWithTimeout(Executors.callable(task), timeout, unit);
	}
}
