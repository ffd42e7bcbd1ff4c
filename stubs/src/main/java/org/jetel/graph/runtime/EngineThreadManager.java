// Stand-in for the ETL engine's thread manager: runs watchdogs and the components of their graphs on pooled threads.
package org.jetel.graph.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EngineThreadManager {

	private final ExecutorService watchDogExecutor;
	private final ExecutorService nodeExecutor;

	public EngineThreadManager() {
		watchDogExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("WatchDog"));
		nodeExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("Node"));
	}

	private static final class NamedThreadFactory implements ThreadFactory {
		private final String prefix;
		private final AtomicInteger counter = new AtomicInteger();

		NamedThreadFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, prefix + "_" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	}

	/** Starts the run of a watchdog; returns at once. */
	public Future<?> executeWatchDog(WatchDog watchDog) {
		return watchDogExecutor.submit(watchDog);
	}

	/** Starts a component's thread. */
	public Future<?> executeNode(Runnable node) {
		return nodeExecutor.submit(node);
	}

	/** Stops all threads at once, interrupting the running ones. */
	public void freeNow() {
		nodeExecutor.shutdownNow();
		watchDogExecutor.shutdownNow();
	}

	/** Stops accepting work and waits up to the given time for the running work to end. */
	public boolean free(long timeoutMillis) throws InterruptedException {
		watchDogExecutor.shutdown();
		nodeExecutor.shutdown();
		return watchDogExecutor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)
				&& nodeExecutor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
	}
}
