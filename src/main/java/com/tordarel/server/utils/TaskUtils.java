package com.tordarel.server.utils;

/**
 * Helpers for tasks run by executors.
 */
public final class TaskUtils {

	private TaskUtils() {
	}

	/**
	 * Runs the wrapped task with the given name added to the name of the executing thread, so that
	 * thread dumps and log records show what a pool thread is doing. The original name is restored
	 * afterwards.
	 */
	public static class NamedTask implements Runnable {

		private final String name;
		private final Runnable task;

		public NamedTask(String name, Runnable task) {
			this.name = name;
			this.task = task;
		}

		public String getName() {
			return name;
		}

		@Override
		public void run() {
			Thread thread = Thread.currentThread();
			String originalName = thread.getName();
			// A pool thread "pool-1-thread-3" running task "import" is named "pool-1-thread-3 -
			// import" while the task runs.
			thread.setName(originalName + " - " + name);
			try {
				task.run();
			} finally {
				// This runs even when the task throws, so the next task on the pooled thread does
				// not carry this name.
				thread.setName(originalName);
			}
		}

		@Override
		public String toString() {
			return name;
		}
	}

}
