package com.tordarel.server.worker.manager;

public abstract class AbstractWorkerTask implements ScheduledWorkerTask {

	public final Void runTask() throws Exception {
		run();
		// An interrupt during run() skips onComplete and surfaces as InterruptedException, even if
		// run() returned normally.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		onComplete();
		return null;
	}

	/**
	 * Method to be run asynchronously in background.
	 */
	protected abstract void run() throws Exception;

	/**
	 * Method to execute after run() has finished without the thread being
	 * interrupted.
	 */
	protected void onComplete() throws Exception {
	}

	@Override
	public Object call() throws Exception {
		return runTask();
	}

}
